package com.zhuge

import com.tencent.mm.opensdk.modelpay.PayReq

/** WeChat pay request, filled field by field from the payment's payLoad. */
class gp1 {
    val req = PayReq()

    fun h(appId: String) { req.appId = appId }

    fun i(nonceStr: String) { req.nonceStr = nonceStr }

    fun j(packageValue: String) { req.packageValue = packageValue }

    fun k(partnerId: String) { req.partnerId = partnerId }

    fun l(prepayId: String) { req.prepayId = prepayId }

    fun m(sign: String) { req.sign = sign }

    fun n(timeStamp: String) { req.timeStamp = timeStamp }
}
