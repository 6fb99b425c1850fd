// Stand-in for the pay server, which can't be had here: a small HTTP server on 127.0.0.1 that
// answers e11's five calls from the orders it is given. An order stays unpaid until markPaid
// (or POST /notify with payNo) says it is paid, as the payment provider's notice would.
package payserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class PayServer(port: Int = 0) {
    private val orders = ConcurrentHashMap<String, JSONObject>()
    private val deadlines = ConcurrentHashMap<String, Long>()
    private val paid = ConcurrentHashMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:" + server.address.port

    init {
        server.createContext("/") { exchange ->
            val params = exchange.requestBody.bufferedReader().readText().split("&").filter { it.contains("=") }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val reply = answer(exchange.requestURI.path, params).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
    }

    /** An order: payNo, orderNo, payType, subject, amount (cents), expireTime (seconds), channels, payLoads by channel. */
    fun add(order: JSONObject) {
        val payNo = order.getString("payNo")
        orders[payNo] = order
        deadlines[payNo] = System.currentTimeMillis() + order.optLong("expireTime") * 1000
    }

    fun markPaid(payNo: String) {
        paid[payNo] = JSONObject().put("payNo", payNo).put("orderNo", orders[payNo]?.optString("orderNo"))
            .put("paidTime", System.currentTimeMillis())
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun secondsLeft(payNo: String) = maxOf(0, (deadlines.getValue(payNo) - System.currentTimeMillis()) / 1000)

    private fun answer(path: String, params: Map<String, String>): JSONObject {
        val byOrderNo = orders.values.find { it.optString("orderNo") == params["orderNo"] }
        return when (path) {
            "/pay/info" -> show(orders[params["payNo"]]?.takeIf { it.optString("payType") == params["payType"] })
            "/pay/miniInfo" -> show(byOrderNo)
            "/pay/create" -> {
                val order = orders[params["payNo"]] ?: return fail("订单不存在")
                val payLoad = order.optJSONObject("payLoads")?.optString(params["channel"])
                if (payLoad.isNullOrEmpty()) return fail("不支持的支付方式")
                ok(JSONObject().put("expireTime", secondsLeft(order.getString("payNo"))).put("payLoad", payLoad)
                    .put("payNo", order.getString("payNo")))
            }
            "/pay/status" -> ok(paid.containsKey(params["payNo"]))
            "/pay/miniResult" -> ok(if (byOrderNo == null) "" else paid[byOrderNo.getString("payNo")])
            "/notify" -> ok(params["payNo"]?.let { markPaid(it) } != null)
            else -> fail("未知请求")
        }
    }

    private fun show(order: JSONObject?): JSONObject {
        order ?: return fail("订单不存在")
        val payNo = order.getString("payNo")
        return ok(JSONObject().put("amount", order.getDouble("amount")).put("channels", order.getJSONArray("channels"))
            .put("expireTime", secondsLeft(payNo)).put("payNo", payNo).put("subject", order.optString("subject")))
    }

    private fun ok(data: Any?) = JSONObject().put("code", 0).put("msg", "ok").put("data", data ?: JSONObject.NULL)

    private fun fail(msg: String) = JSONObject().put("code", 1).put("msg", msg)
}

/** Starts the server with an orders file (a JSON array of orders): ORDERS_FILE [PORT]. */
fun main(args: Array<String>) {
    val server = PayServer(args.getOrNull(1)?.toInt() ?: 8080)
    val orders = JSONArray(File(args[0]).readText())
    for (i in 0 until orders.length()) server.add(orders.getJSONObject(i))
    server.start()
    println("Pay server at ${server.url} with ${orders.length()} orders")
}
