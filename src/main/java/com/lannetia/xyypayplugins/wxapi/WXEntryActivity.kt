package com.lannetia.xyypayplugins.wxapi

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.lang.ref.WeakReference

/** WeChat opens this screen with its replies other than pay; they go to the open pay screen. */
class WXEntryActivity : Activity() {
    companion object {
        /** The pay screen that takes WeChat's replies, set when it opens. */
        var handler: WeakReference<IWXAPIEventHandler>? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler?.get()?.let { WXAPIFactory.createWXAPI(this, null).handleIntent(intent, it) }
        finish()
    }
}
