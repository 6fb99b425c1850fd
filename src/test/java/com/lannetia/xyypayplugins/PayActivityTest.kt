/*
 * Robolectric tests that drive PayActivity against a local PayServer, opening it through
 * PayActivity.launch as a host app would. setUp points e11 at the server and sets the session and
 * the orders. Each test then waits on the main looper while e11's request threads run, and checks
 * views, toasts, dialogs, the intents of started screens and the ZhugeSDK log lines.
 * PayTask.nextResult sets what Alipay answers, and WeChat replies are handed to the entry screens
 * by hand.
 */
package com.lannetia.xyypayplugins

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import com.lannetia.xyypayplugins.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import android.graphics.drawable.BitmapDrawable
import android.widget.CheckBox
import android.widget.ImageView
import com.alipay.sdk.app.PayTask
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.lannetia.xyypayplugins.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import com.zhuge.fp1
import com.zhuge.qj0
import java.time.Duration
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import payserver.PayServer

/** Idles the main looper until the condition holds, while the request thread works. */
fun waitFor(condition: () -> Boolean) {
    // Ten seconds at most. check throws "timed out", so a stuck test fails instead of hanging.
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // The sleep lets the request thread progress; idle then runs what that thread posted to
        // the main looper, such as e11's callbacks.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Opens PayActivity with the intent that launch makes, as a host app does. */
fun launchPay(payType: String, payNo: String, isMiniPay: Boolean, isFinish: Boolean = false): ActivityController<PayActivity> {
    // A plain activity acts as the host. The intent that launch starts from it, with request code
    // 7, builds the real PayActivity.
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    PayActivity.launch(host, payType, payNo, 7, isMiniPay, isFinish)
    return Robolectric.buildActivity(PayActivity::class.java, shadowOf(host).nextStartedActivity).setup()
}

fun openPay(payType: String, payNo: String, isMiniPay: Boolean, isFinish: Boolean = false) =
    launchPay(payType, payNo, isMiniPay, isFinish).get()

@RunWith(RobolectricTestRunner::class)
class PayActivityTest {
    // JUnit makes a new instance for each test, so each test gets its own server, which tearDown
    // stops.
    private val server = PayServer().start()

    @Before
    fun setUp() {
        // e11.a and pc1 hold static state that outlives a test, so each field is reset. With
        // payListener null, paid orders go to the result screen.
        e11.a.baseUrl = server.url
        e11.a.environment = 1
        pc1.g("token-1")
        pc1.userId = "U1"
        e11.a.payListener = null
        // P1 carries a WeChat payload in JSON, P2 is a QR order with a payment URL, and P3's
        // payload is not JSON.
        addOrder("P1", "app", "{\"appId\":\"wx01\",\"prepayId\":\"wx9\",\"sign\":\"s\"}")
        addOrder("P2", "qr", "weixin://wxpay/bizpayurl?pr=P2")
        addOrder("P3", "app", "not json")
    }

    // The order number comes from the pay number: "P1" gives "O1". An amount of 1990 shows as
    // "19.9", and 900 seconds start the countdown near "15:00".
    private fun addOrder(payNo: String, payType: String, wxPayLoad: String) = server.add(
        JSONObject().put("payNo", payNo).put("orderNo", "O" + payNo.drop(1)).put("payType", payType)
            .put("subject", "年度会员").put("amount", 1990).put("expireTime", 900)
            .put("channels", JSONArray().put(JSONObject().put("code", "aggregate_wx").put("name", "微信"))
                .put(JSONObject().put("code", "aggregate_alipay").put("name", "支付宝")))
            .put("payLoads", JSONObject().put("aggregate_wx", wxPayLoad).put("aggregate_alipay", "alipay-order-" + payNo))
    )

    @After
    fun tearDown() = server.stop()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    // The pay button is enabled only once an order has loaded; it stays disabled for refused
    // orders and after expiry.
    private fun loaded(activity: Activity) = activity.findViewById<View>(R.id.pay_bt).isEnabled

    /** Opens an order, picks the row and taps the pay button. */
    private fun payWith(row: Int, payType: String = "app", payNo: String = "P1", isFinish: Boolean = false, isMiniPay: Boolean = false) =
        launchPay(payType, payNo, isMiniPay, isFinish).also {
            val pay = it.get()
            waitFor { loaded(pay) }
            pay.findViewById<View>(row).performClick()
            pay.findViewById<View>(R.id.pay_bt).performClick()
        }

    /** Waits for the screen that the activity starts next and gives its intent. */
    private fun nextStarted(activity: Activity): Intent {
        // The peek leaves the intent in place; nextStartedActivity then removes it, so the next
        // call sees the screen started after it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    // msg is compared exactly: the paid screens here carry "", not null.
    private fun assertResultScreen(intent: Intent, type: Int, msg: String?) {
        assertEquals(PayResultActivity::class.java.name, intent.component?.className)
        assertEquals(type, intent.getIntExtra("type", -1))
        assertEquals(msg, intent.getStringExtra("msg"))
    }

    @Test
    fun opensAppOrder() {
        val pay = openPay("app", "P1", false)
        waitFor { loaded(pay) }
        assertEquals("年度会员", text(pay, R.id.order_num))
        assertEquals("19.9", text(pay, R.id.order_price))
        assertEquals("确认支付￥19.90", text(pay, R.id.pay_bt))
        // A first tick may already be under 15:00, so either 15 or 14 minutes matches.
        assertTrue(text(pay, R.id.order_time).matches(Regex("剩余支付时间:1[45]:\\d\\d")))
        assertEquals(View.VISIBLE, pay.findViewById<View>(R.id.wechat_pay_cl).visibility)
        assertEquals(View.VISIBLE, pay.findViewById<View>(R.id.ali_pay_cl).visibility)
    }

    @Test
    fun refusedOrderShowsServerMessage() {
        // P404 was never added, so the server refuses it. Its message appears as a toast, and the
        // channel rows stay hidden.
        val pay = openPay("app", "P404", false)
        waitFor { ShadowToast.getTextOfLatestToast() == "订单不存在" }
        assertFalse(loaded(pay))
        assertEquals(View.GONE, pay.findViewById<View>(R.id.wechat_pay_cl).visibility)
    }

    @Test
    fun opensMiniProgramOrderByOrderNumber() {
        // The mini-program order is looked up by the order number O1. The test expects the fixed
        // title rather than the order's subject.
        val pay = openPay("app", "O1", true)
        waitFor { loaded(pay) }
        assertEquals("订单支付", text(pay, R.id.order_num))
        assertEquals("19.9", text(pay, R.id.order_price))
    }

    @Test
    fun rowsPickOneChannel() {
        val pay = openPay("app", "P1", false)
        waitFor { loaded(pay) }
        // Paying before picking a row only shows a toast. After that the rows act as a pair, and
        // checking one unchecks the other.
        pay.findViewById<View>(R.id.pay_bt).performClick()
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast())
        val wechat = pay.findViewById<CheckBox>(R.id.wechat_cb)
        val aliPay = pay.findViewById<CheckBox>(R.id.aliPay_cb)
        pay.findViewById<View>(R.id.wechat_pay_cl).performClick()
        assertTrue(wechat.isChecked && !aliPay.isChecked)
        pay.findViewById<View>(R.id.ali_pay_cl).performClick()
        assertTrue(!wechat.isChecked && aliPay.isChecked)
    }

    @Test
    fun wechatPayHandsPayLoadToWechatAndItsReplyToTheScreen() {
        val pay = payWith(R.id.wechat_pay_cl).get()
        // WeChat is not installed here, so the SDK refuses to send the request.
        waitFor { ShadowToast.getTextOfLatestToast() == "微信支付请求发送失败" }
        // The app id "wx01" comes from P1's payload even though the send failed, so the payload
        // did reach the PayReq.
        assertEquals("wx01", fp1.b().appId)
        // onResp goes through fp1 to the callback that the pay screen gave it. errCode -1 gives
        // the failure screen with errStr, and 0 gives the success screen.
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        entry.onResp(PayResp().apply { errCode = -1; errStr = "签名错误" })
        assertResultScreen(nextStarted(pay), 1, "签名错误")
        entry.onResp(PayResp().apply { errCode = 0 })
        assertResultScreen(nextStarted(pay), 0, "")
    }

    @Test
    fun wechatPayLoadThatIsNotJsonIsRefused() {
        // P3's payload is refused with a toast, and nothing is sent to WeChat.
        payWith(R.id.wechat_pay_cl, payNo = "P3")
        waitFor { ShadowToast.getTextOfLatestToast() == "微信支付数据格式有问题" }
    }

    @Test
    fun alipayAnswerReachesTheScreen() {
        // k1 maps "9000" to paid and "6001" to cancelled, and anything else to failure with the
        // memo, here "4000".
        PayTask.nextResult = mapOf("resultStatus" to "4000", "memo" to "余额不足")
        val controller = payWith(R.id.ali_pay_cl)
        val pay = controller.get()
        assertResultScreen(nextStarted(pay), 1, "余额不足")
        PayTask.nextResult = mapOf("resultStatus" to "9000")
        // The screen stays usable after a result: the same button pays again with the next answer.
        pay.findViewById<View>(R.id.pay_bt).performClick()
        assertResultScreen(nextStarted(pay), 0, "")
        PayTask.nextResult = mapOf("resultStatus" to "6001")
        pay.findViewById<View>(R.id.pay_bt).performClick()
        // The SDK answers on its own thread: come back until the cancel has reached the screen.
        waitFor { backFromPayApp(controller); ShadowToast.getTextOfLatestToast() == "取消支付" }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun qrOrderShowsPayCodeUntilPaid() {
        // A QR order starts PayCodeActivity instead of WeChat, and the intent it starts builds the
        // real code screen.
        val pay = payWith(R.id.wechat_pay_cl, "qr", "P2").get()
        val code = Robolectric.buildActivity(PayCodeActivity::class.java, nextStarted(pay)).setup().get()
        assertEquals("￥19.9", text(code, R.id.code_amount))
        assertEquals("请使用微信扫码支付", text(code, R.id.code_hint))
        assertTrue(text(code, R.id.code_time).matches(Regex("剩余支付时间:1[45]:\\d\\d")))
        // The drawn bitmap is read back and decoded with zxing's reader; it must hold P2's payload
        // exactly.
        val bitmap = (code.findViewById<ImageView>(R.id.code_image).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals("weixin://wxpay/bizpayurl?pr=P2", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
        server.markPaid("P2")
        // Three seconds of clock bring a tick on a multiple of 3, so the code screen asks the
        // server for the status and gets "true".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertResultScreen(nextStarted(code), 0, "")
    }

    @Test
    fun paidOrderGoesToHostOrItsListener() {
        PayTask.nextResult = mapOf("resultStatus" to "9000")
        // With isFinish set, a paid order closes the pay screen with RESULT_OK and isPay true.
        val finishing = payWith(R.id.ali_pay_cl, isFinish = true).get()
        waitFor { finishing.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(finishing).resultCode)
        assertTrue(shadowOf(finishing).resultIntent.getBooleanExtra("isPay", false))
        var paid = false
        // With a listener set, a paid order calls its a() and starts no screen, as the last
        // assertion checks.
        e11.a.payListener = object : qj0 {
            override fun a() { paid = true }
            override fun b(errorMessage: String?) {}
            override fun cancel() {}
            override fun c(resultCode: Int, msg: String?) {}
        }
        PayTask.nextResult = mapOf("resultStatus" to "9000")
        val pay = payWith(R.id.ali_pay_cl).get()
        waitFor { paid }
        assertEquals(null, shadowOf(pay).nextStartedActivity)
    }

    // Adds the Alipay package to the shadow package manager, so d2.a reports Alipay as installed.
    private fun installAlipay() = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })

    // Pause, then resume, acts like coming back from WeChat or Alipay; on resume the screen asks
    // for the order's result.
    private fun backFromPayApp(controller: ActivityController<PayActivity>) = controller.pause().resume()

    // The latest dialog is null when none has been shown yet, which the null-safe call turns into
    // false.
    private fun waitDialogShows() = ShadowDialog.getLatestDialog()?.isShowing == true

    @Test
    fun miniProgramWithoutWechatShowsToastAndPollsNothing() {
        // Without WeChat installed, a mini-program order only gets a toast, and coming back polls
        // nothing, so no wait dialog appears.
        val controller = payWith(R.id.wechat_pay_cl, payNo = "O1", isMiniPay = true)
        assertEquals("未安装微信应用", ShadowToast.getTextOfLatestToast())
        backFromPayApp(controller)
        assertFalse(waitDialogShows())
    }

    @Test
    fun miniProgramThroughAlipayOpensAlipayLink() {
        val controller = payWith(R.id.ali_pay_cl, payNo = "O1", isMiniPay = true)
        assertEquals("未安装支付宝应用", ShadowToast.getTextOfLatestToast())
        val pay = controller.get()
        installAlipay()
        // Once Alipay is installed, the same tap opens an alipays: link. Its page parameter holds
        // params= JSON with the order number and pc1's user id.
        pay.findViewById<View>(R.id.pay_bt).performClick()
        val intent = shadowOf(pay).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("alipays", intent.data?.scheme)
        val params = JSONObject(intent.data!!.getQueryParameter("page")!!.substringAfter("params="))
        assertEquals("O1", params.getString("orderNo"))
        assertEquals("U1", params.getString("userId"))
    }

    @Test
    fun unpaidMiniProgramOrderIsPolledThreeTimes() {
        installAlipay()
        val controller = payWith(R.id.ali_pay_cl, payNo = "O1", isMiniPay = true)
        backFromPayApp(controller)
        assertTrue(waitDialogShows())
        // The looper is advanced 200 ms at a time, so the delayed queries run until the wait
        // dialog closes. The test expects exactly three action_app_payResult logs.
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            !waitDialogShows()
        }
        assertEquals(3, ShadowLog.getLogsForTag("ZhugeSDK").count { it.msg == "action_app_payResult" })
    }

    @Test
    fun paidMiniProgramOrderShowsPaidResult() {
        installAlipay()
        val controller = payWith(R.id.ali_pay_cl, payNo = "O1", isMiniPay = true)
        // The Alipay link is taken off the queue first, so the next screen started is the result.
        shadowOf(controller.get()).nextStartedActivity // the Alipay link
        // O1 is P1's order number, so paying P1 also makes O1's mini-program result paid.
        server.markPaid("P1")
        backFromPayApp(controller)
        assertResultScreen(nextStarted(controller.get()), 0, "")
        assertFalse(waitDialogShows())
    }

    @Test
    fun appOrderStatusIsQueriedOnReturn() {
        val controller = payWith(R.id.wechat_pay_cl)
        waitFor { ShadowToast.getTextOfLatestToast() == "微信支付请求发送失败" }
        // errCode -2 is WeChat's cancel. On return the status is queried behind the wait dialog,
        // and while unpaid the screen shows "取消支付".
        Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get().onResp(PayResp().apply { errCode = -2 })
        backFromPayApp(controller)
        assertTrue(waitDialogShows())
        waitFor { ShadowToast.getTextOfLatestToast() == "取消支付" }
        server.markPaid("P1")
        backFromPayApp(controller)
        assertResultScreen(nextStarted(controller.get()), 0, "")
    }

    @Test
    fun wechatReplyFromMiniProgramOpensAlipayLink() {
        val pay = openPay("app", "O1", true)
        // The reply as WeChat sends it, signed with the SDK's own checksum.
        val extras = Bundle()
        // extMsg is a new string, as one read from another process is.
        WXLaunchMiniProgram.Resp().apply { extMsg = StringBuilder("wechat").toString() }.toBundle(extras)
        val reply = Intent().putExtras(extras).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", "weixin://").putExtra("_mmessage_sdkVersion", 1)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a("weixin://", 1, "com.tencent.mm"))
            .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM)
        // The entry screen hands the reply to the handler that the open pay screen set.
        Robolectric.buildActivity(WXEntryActivity::class.java, reply).setup()
        // The mini-program reply with extMsg "wechat" makes the pay screen open this Alipay link.
        assertEquals(Uri.parse("https://ur.alipay.com/YOUR_SHORT_LINK"), shadowOf(pay).nextStartedActivity.data)
    }

    @Test
    fun countdownEndExpiresOrder() {
        val pay = openPay("app", "P1", false)
        waitFor { loaded(pay) }
        // 901 seconds covers the 900-second countdown, so onFinish runs; it shows the expiry text
        // and disables paying.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(901))
        assertEquals("支付已过期请重新下单", text(pay, R.id.order_time))
        assertFalse(loaded(pay))
    }

    @Test
    fun leavingAsksFirst() {
        val pay = openPay("app", "P1", false)
        // The left icon asks first. The right footer button closes the dialog and keeps the
        // screen, and the test expects the following back press to finish it.
        pay.findViewById<View>(R.id.left_icon).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.footer_right_button).performClick()
        assertFalse(dialog.isShowing || pay.isFinishing)
        pay.onBackPressed()
        assertTrue(pay.isFinishing)
        val left = openPay("app", "P1", false)
        left.onBackPressed()
        // On a second screen, back shows the dialog, and its left button finishes with RESULT_OK
        // and isPay false.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.footer_left_button).performClick()
        assertTrue(left.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(left).resultCode)
        assertFalse(shadowOf(left).resultIntent.getBooleanExtra("isPay", true))
    }

    @Test
    fun recreatedScreenReplaysSavedOrderAndToken() {
        val controller = launchPay("app", "O1", true)
        waitFor { loaded(controller.get()) }
        // Both the token and the server are spoiled, and port 1 refuses connections, so the
        // recreated screen must restore token-1 and the order from its saved state.
        pc1.g("lost")
        e11.a.baseUrl = "http://127.0.0.1:1"
        val pay = controller.recreate().get()
        assertEquals("token-1", pc1.b())
        assertEquals("19.9", text(pay, R.id.order_price))
        // Replayed and fetched orders each start a countdown; none may outlive the screen.
        e11.a.baseUrl = server.url
        val again = controller.recreate().get()
        waitFor { loaded(again) }
        controller.destroy()
        // After destroy, 901 seconds must not bring the expiry text; no countdown may still be
        // running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(901))
        assertFalse(text(again, R.id.order_time) == "支付已过期请重新下单")
    }

    // Matches ZhugeSDK log lines that start with the event name and carry the environment as a
    // JSON field.
    private fun tracked(event: String, environment: String) = ShadowLog.getLogsForTag("ZhugeSDK")
        .any { it.msg.startsWith(event) && it.msg.contains("\"environment\":\"$environment\"") }

    @Test
    fun payEventsAreTrackedWithEnvironment() {
        // Environment 3 is logged as "prod" and 1 as "test", as the later checks expect.
        e11.a.environment = 3
        val controller = payWith(R.id.wechat_pay_cl)
        waitFor { tracked("action_app_appPay", "prod") }
        server.markPaid("P1")
        backFromPayApp(controller)
        waitFor { tracked("action_app_payResult", "prod") }
        assertTrue(tracked("action_app_payShow", "prod"))
        e11.a.environment = 1
        waitFor { loaded(openPay("app", "P1", false)) }
        assertTrue(tracked("action_app_payShow", "test"))
    }
}
