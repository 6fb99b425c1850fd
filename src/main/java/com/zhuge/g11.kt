package com.zhuge

/** A payment created on the pay server. */
class g11(private val payLoad: String?, val payNo: String?) {
    fun a(): String? = payLoad
}
