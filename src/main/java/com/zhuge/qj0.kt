package com.zhuge

/** Result of a payment: a() paid, b() could not start, cancel() cancelled, c() failed. */
interface qj0 {
    fun a()

    fun b(errorMessage: String?)

    fun cancel()

    fun c(resultCode: Int, msg: String?)
}
