package com.zhuge

/** Alipay pay request: the signed order info that the pay server created. */
class m1 {
    var orderInfo = ""

    fun b(orderInfo: String?) {
        this.orderInfo = orderInfo ?: ""
    }
}
