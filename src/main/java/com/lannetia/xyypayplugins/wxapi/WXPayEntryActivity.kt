package com.lannetia.xyypayplugins.wxapi

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zhuge.fp1

/** WeChat opens this screen with its reply to a pay request; the reply goes to fp1. */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXAPIFactory.createWXAPI(this, fp1.b().appId).handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq?) {
        // WeChat sends no requests to this screen.
    }

    override fun onResp(resp: BaseResp) {
        fp1.b().onPayResp(resp)
    }
}
