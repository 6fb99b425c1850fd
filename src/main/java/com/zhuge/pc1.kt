package com.zhuge

/** The session that the host app sets: the token sent with each request and the user id. */
object pc1 {
    private var token = ""
    var userId = ""

    fun b(): String = token

    fun c(): String = userId

    fun g(token: String) {
        this.token = token
    }
}
