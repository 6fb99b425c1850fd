package com.zhuge

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Client of the pay server. Each call is a form POST on a background thread; a reply
 * {"code":0,"data":…} hands data as text to g81.a, anything else goes to g81.b, on the main thread.
 */
class e11 {
    companion object a {
        /** The pay server's address, such as "http://127.0.0.1:8080". */
        var baseUrl = ""
        /** 1 test, 3 prod. */
        var environment = 3
        /** Called instead of the result screen when an order is paid. */
        var payListener: qj0? = null

        fun a(): Int = environment

        fun d(): qj0? = payListener
    }

    /** App order by pay number. */
    fun e(payNo: String?, payType: String?, callback: g81) =
        post("/pay/info", callback, "payNo" to payNo, "payType" to payType)

    /** Mini-program order by order number. */
    fun d(orderNo: String?, callback: g81) = post("/pay/miniInfo", callback, "orderNo" to orderNo)

    /** Creates the payment: data holds expireTime, payLoad and payNo. */
    fun f(channel: String?, mapJson: String?, payType: String?, payNo: String?, callback: g81) =
        post("/pay/create", callback, "channel" to channel, "mapJson" to mapJson, "payType" to payType, "payNo" to payNo)

    /** App order status: "true" once paid. */
    fun h(channel: String?, payNo: String?, callback: g81) =
        post("/pay/status", callback, "channel" to channel, "payNo" to payNo)

    /** Mini-program result: "null" while unpaid, the paid record once paid. */
    fun a(orderNo: String?, callback: g81) = post("/pay/miniResult", callback, "orderNo" to orderNo)

    private fun post(path: String, callback: g81, vararg params: Pair<String, String?>) {
        val main = Handler(Looper.getMainLooper())
        thread {
            try {
                val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("token", pc1.b())
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { out ->
                    out.write(params.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second ?: "", "UTF-8") }.toByteArray())
                }
                val reply = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                val code = reply.optString("code")
                main.post {
                    if (code == "0") callback.a(reply.optString("data")) else callback.b(code, reply.optString("msg"))
                }
            } catch (e: Exception) {
                main.post { callback.b(null, e.message) }
            }
        }
    }
}
