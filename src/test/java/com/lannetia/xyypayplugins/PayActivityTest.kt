package com.lannetia.xyypayplugins

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.zhuge.e11
import com.zhuge.pc1
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import payserver.PayServer

/** Idles the main looper until the condition holds, while the request thread works. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Opens PayActivity with the intent that launch makes, as a host app does. */
fun openPay(payType: String, payNo: String, isMiniPay: Boolean, isFinish: Boolean = false): PayActivity {
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    PayActivity.launch(host, payType, payNo, 7, isMiniPay, isFinish)
    val intent = shadowOf(host).nextStartedActivityForResult.intent
    return Robolectric.buildActivity(PayActivity::class.java, intent).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class PayActivityTest {
    private val server = PayServer().start()

    @Before
    fun setUp() {
        e11.a.baseUrl = server.url
        e11.a.environment = 1
        pc1.g("token-1")
        pc1.userId = "U1"
        server.add(JSONObject().put("payNo", "P1").put("orderNo", "O1").put("payType", "app").put("subject", "年度会员")
            .put("amount", 1990).put("expireTime", 900)
            .put("channels", JSONArray().put(JSONObject().put("code", "aggregate_wx").put("name", "微信"))
                .put(JSONObject().put("code", "aggregate_alipay").put("name", "支付宝"))))
    }

    @After
    fun tearDown() = server.stop()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun loaded(activity: Activity) = activity.findViewById<View>(R.id.pay_bt).isEnabled

    @Test
    fun opensAppOrder() {
        val pay = openPay("app", "P1", false)
        waitFor { loaded(pay) }
        assertEquals("年度会员", text(pay, R.id.order_num))
        assertEquals("19.9", text(pay, R.id.order_price))
        assertEquals("确认支付￥19.90", text(pay, R.id.pay_bt))
        assertTrue(text(pay, R.id.order_time).matches(Regex("剩余支付时间:1[45]:\\d\\d")))
        assertEquals(View.VISIBLE, pay.findViewById<View>(R.id.wechat_pay_cl).visibility)
        assertEquals(View.VISIBLE, pay.findViewById<View>(R.id.ali_pay_cl).visibility)
    }

    @Test
    fun refusedOrderShowsServerMessage() {
        val pay = openPay("app", "P404", false)
        waitFor { ShadowToast.getTextOfLatestToast() == "订单不存在" }
        assertFalse(loaded(pay))
        assertEquals(View.GONE, pay.findViewById<View>(R.id.wechat_pay_cl).visibility)
    }

    @Test
    fun opensMiniProgramOrderByOrderNumber() {
        val pay = openPay("app", "O1", true)
        waitFor { loaded(pay) }
        assertEquals("订单支付", text(pay, R.id.order_num))
        assertEquals("19.9", text(pay, R.id.order_price))
    }
}
