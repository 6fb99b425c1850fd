package com.zhuge

/** Reply of one pay server call: a(data as text) on success, b(code, message) otherwise. */
interface g81 {
    fun a(json: String)

    fun b(errorCode: String?, errorMsg: String?)
}
