// Stand-in for the Zhuge analytics SDK, which no registry serves: it logs each event (tag ZhugeSDK).
package com.zhuge.analysis.stat

import android.content.Context
import android.util.Log
import org.json.JSONObject

class ZhugeSDK private constructor() {
    companion object {
        private val instance = ZhugeSDK()

        @JvmStatic
        fun getInstance(): ZhugeSDK = instance
    }

    fun track(context: Context, event: String, properties: JSONObject? = null) {
        Log.i("ZhugeSDK", if (properties == null) event else "$event $properties")
    }
}
