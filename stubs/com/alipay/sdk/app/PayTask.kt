// Stand-in for Alipay's SDK, which no registry serves: no Alipay app is here, so every payment
// ends unpaid unless a test's own call sets the next answer.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
    companion object {
        /** The answer to the next payV2 call only; set by a test. */
        @Volatile
        var nextResult: Map<String, String>? = null
    }

    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> {
        val result = nextResult ?: mapOf("resultStatus" to "4000", "memo" to "支付宝不可用", "result" to "")
        nextResult = null
        return result
    }
}
