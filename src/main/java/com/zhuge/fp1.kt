package com.zhuge

import android.app.Activity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** WeChat Pay client: sends the PayReq through the WeChat SDK and hands WeChat's reply on. */
class fp1 private constructor() {
    var appId = ""
        private set
    private var callback: qj0? = null

    companion object {
        private val instance = fp1()

        fun b(): fp1 = instance
    }

    fun f(activity: Activity, request: gp1, callback: qj0) {
        this.callback = callback
        appId = request.req.appId
        val api = WXAPIFactory.createWXAPI(activity, appId)
        api.registerApp(appId)
        if (!api.sendReq(request.req)) {
            callback.b("微信支付请求发送失败")
        }
    }

    /** WeChat's reply to the pay request, from wxapi.WXPayEntryActivity. */
    fun onPayResp(resp: BaseResp) {
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> callback?.a()
            BaseResp.ErrCode.ERR_USER_CANCEL -> callback?.cancel()
            else -> callback?.c(resp.errCode, resp.errStr)
        }
    }
}
