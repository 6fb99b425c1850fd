package com.zhuge

import android.app.Activity
import com.alipay.sdk.app.PayTask
import kotlin.concurrent.thread

/** Alipay client: pays through Alipay's SDK off the main thread and reports on the main thread. */
class k1 {
    fun e(activity: Activity, request: m1, callback: qj0) {
        thread {
            val result = PayTask(activity).payV2(request.orderInfo, true)
            val status = result["resultStatus"]
            activity.runOnUiThread {
                when (status) {
                    "9000" -> callback.a()
                    "6001" -> callback.cancel()
                    else -> callback.c(status?.toIntOrNull() ?: -1, result["memo"])
                }
            }
        }
    }
}
