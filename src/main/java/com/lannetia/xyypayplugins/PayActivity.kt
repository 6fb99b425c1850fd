/*
 * Runs a checkout screen. It loads an order's amount, channels and expiry, lets the user pick the
 * WeChat or Alipay row, and pays either by handing off to a mini-program (when the isMiniProgram
 * extra is true) or by creating a payment and passing its data to a payment client or a QR-code
 * screen. Data flows from the launch extras through a fetch call into showResult, which fills
 * mPayShowModel, the channel codes and the countdown. A pay click sets payInProgress, and onResume
 * then polls the payment's status. Every success route ends in handleCallBack, and the caller gets
 * isPay back through sendResult.
 */
package com.lannetia.xyypayplugins

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.lannetia.xyypayplugins.model.Channel
import com.lannetia.xyypayplugins.model.PayShowResult
import com.lannetia.xyypayplugins.wxapi.WXEntryActivity
import com.zhuge.analysis.stat.ZhugeSDK
import com.zhuge.d2
import com.zhuge.e11
import com.zhuge.fp1
import com.zhuge.g11
import com.zhuge.g81
import com.zhuge.gp1
import com.zhuge.hp1
import com.zhuge.io
import com.zhuge.k1
import com.zhuge.m1
import com.zhuge.ni1
import com.zhuge.pc1
import com.zhuge.qj0
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLEncoder
import kotlinx.android.synthetic.main.activity_pay.*
import org.json.JSONObject

/**
 * Also receives WeChat SDK callbacks through IWXAPIEventHandler, but only onResp acts, and only on
 * mini-program launch responses.
 */
@Suppress("NAME_SHADOWING")
class PayActivity : AppCompatActivity(), IWXAPIEventHandler {
    /**
     * Set by the payment clients' cancel callbacks; queryPayStatus reads it once, shows a cancel
     * toast and clears it when the status is not "true".
     */
    private var cancel = false
    /**
     * Becomes true only in handleCallBack's finishNow branch, so exits through the back button or
     * the exit dialog report isPay as false unless that branch ran first.
     */
    private var isPaid = false
    /**
     * Copied from the isFinish extra by the fetch methods; when true, handleCallBack closes the
     * screen with a result instead of opening the result screen.
     */
    private var finishNow = false
    /**
     * Counts back presses: at zero the exit dialog is shown, any later press exits at once, and
     * dismissing the dialog never resets it.
     */
    private var exitCount = 0
    /**
     * One mutable object shared by all analytics calls; "param", "result" and "payMethod" are
     * overwritten per event, and keys left from earlier events are sent again, e.g. the payShow
     * "result" goes out with action_app_appPay.
     */
    private var trackParams = JSONObject()
    /**
     * Set by startPay and cleared only when the chosen app is not installed; onResume polls while
     * it is true.
     */
    private var payInProgress = false
    private var payType: String? = ""
    /**
     * Holds the PayTimer that spaces the polls in loopResult; if the weak reference has been
     * cleared, a new timer is built rather than restarted.
     */
    private var timer: WeakReference<CountDownTimer?>? = null
    /**
     * Holds the expiry countdown so startTimer can cancel a previous one and onDestroy can stop
     * it.
     */
    private var countDownTimer: WeakReference<CountDownTimer?>? = null
    private var timeLeft: Long = 0
    /**
     * Channel code sent to the server, set from wechatChannel or aliChannel by the row clicks and
     * by createOrderAndPay; while it is empty, onResume does not poll.
     */
    private var selectedChannel = ""
    /**
     * Passed to every activity this screen starts for a result.
     */
    private val requestCode = 1001
    /**
     * Holds the payNo extra in the app flow; the mini-program flow leaves it empty and stores that
     * extra in orderNo instead.
     */
    private var payNo: String? = ""
    private var aliChannel = ""
    private var wechatChannel = ""
    /**
     * Gate for handleCallBack: it starts true, the first completion clears it, and only a
     * successful createOrderAndPay response sets it again, so the mini-program flow handles at
     * most one completion.
     */
    private var handlePayResult = true
    lateinit var mPayShowModel: PayShowResult
    lateinit var mPayModel: g11
    /**
     * Expiry returned by the create-payment call and forwarded to the QR-code screen; the
     * on-screen countdown uses mPayShowModel.expireTime instead.
     */
    private var expireTime: Long = 0
    /**
     * Defaults to true here and also when the isMiniProgram extra is absent.
     */
    private var isMiniProgram = true
    private var orderNo: String? = ""
    private lateinit var mAlertDialog: AlertDialog
    private var context: Activity = this
    @Volatile
    private var numCount = 0  //轮训次数
    lateinit var mWaitPorgressDialog: hp1
    /**
     * Raw order-info response, kept so onSaveInstanceState can store it and onRestoreInstanceState
     * can rebuild the screen from it.
     */
    private var resultJson: String? = null
    /**
     * Delay in milliseconds between polls in loopResult.
     */
    private val duration = 1000
    private val runnable: () -> Unit = {
        numCount++
        loopResult()
    }

    /**
     * Must run before bindOrderInfo and openPayCode read mPayShowModel. The response must contain
     * a channels array, because the !! throws when it is missing, and each element becomes a
     * Channel built from its code and name. It then fills the views, starts the countdown and
     * tracks payShow with the launch payType and payNo.
     */
    private fun showResult(requestResult: String) {
        resultJson = requestResult
        val data = JSONObject(requestResult)
        val channels = data.optJSONArray("channels")
        val channelList = arrayListOf<Channel>()
        for (i in 0 until channels!!.length()) {
            val item = channels[i] as JSONObject
            val channel = Channel(item.optString("code"), item.optString("name"))
            channelList.add(channel)
        }
        mPayShowModel = PayShowResult(
            data.optDouble("amount"), channelList, data.optLong("expireTime"),
            data.optString("payNo"),
            data.optString("subject")
        )
        bindOrderInfo()
        startTimer(mPayShowModel.expireTime)
        val jsonObject = JSONObject()
        jsonObject.put("payType", payType)
        jsonObject.put("payNo", payNo)
        trackParams.put("param", jsonObject)
        trackParams.put("result", data)
        ZhugeSDK.getInstance().track(context, "action_app_payShow", trackParams)
    }

    /**
     * Reads the extras, requests the order info by payNo and payType, and enables the pay button
     * only after showResult returns; a failure only shows the error message.
     */
    private fun fetchAppPayInfo() {
        payType = intent.getStringExtra("payType")
        payNo = intent.getStringExtra("payNo")
        finishNow = intent.getBooleanExtra("isFinish", false)
        e11Api().e(payNo, payType, object : g81 {
            override fun a(json: String) {
                showResult(json)
                findViewById<TextView>(R.id.pay_bt).isEnabled = true
            }

            override fun b(errorCode: String?, errorMsg: String?) {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Same as fetchAppPayInfo, except that the payNo extra is stored in orderNo and the request is
     * made with that value alone.
     */
    private fun fetchMiniPayInfo() {
        payType = intent.getStringExtra("payType")
        orderNo = intent.getStringExtra("payNo")
        finishNow = intent.getBooleanExtra("isFinish", false)
        e11Api().d(orderNo, object : g81 {
            override fun a(json: String) {
                showResult(json)
                findViewById<TextView>(R.id.pay_bt).isEnabled = true
            }

            override fun b(errorCode: String?, errorMsg: String?) {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Polls the mini-program payment by orderNo, at most three queries one second apart. Starting
     * from onResume with numCount 0, a "null" reply restarts the one-second PayTimer, whose
     * onFinish raises numCount to 1 and queries again, then 2; on reaching 3 the dialog closes and
     * the count resets to 0 with no further query.
     */
    private fun loopResult() {
        if (numCount < 3) {
            e11Api().a(orderNo, object : g81 {
                override fun a(json: String) {
                    timer?.get()?.cancel()
                    // An empty reply, like a request failure, ends polling and leaves numCount
                    // unchanged.
                    if (TextUtils.isEmpty(json)) {
                        hideWaitDialog()
                        return
                    } else if (TextUtils.equals("null", json)) {
                        timer?.get()?.apply {
                            start()
                        } ?: let {
                            timer = WeakReference(PayTimer(
                                this@PayActivity,
                                duration.toLong()
                            ).start())
                        }
                        ZhugeSDK.getInstance().track(context, "action_app_payResult")
                    } else {
                        hideWaitDialog()
                        handleCallBack()
                        val jsonObject = JSONObject()
                        jsonObject.put("orderNo", orderNo)
                        trackParams.put("param", jsonObject)
                        trackParams.put("result", JSONObject(json))
                        ZhugeSDK.getInstance().track(context, "action_app_payResult", trackParams)
                    }
                }

                override fun b(errorCode: String?, errorMsg: String?) {
                    hideWaitDialog()
                    return
                }
            })
        } else {
            hideWaitDialog()
            numCount = 0
        }
    }

    /**
     * One-shot countdown that waits millisInFuture and then runs the next poll; onTick does
     * nothing.
     */
    private class PayTimer(private val payActivity: PayActivity, millisInFuture: Long) :
        CountDownTimer(millisInFuture, 1000) {
        override fun onFinish() {
            payActivity.numCount++
            payActivity.loopResult()
        }

        override fun onTick(millisUntilFinished: Long) {

        }
    }

    /**
     * Must run before the fetch in onCreate, because it sets isMiniProgram and creates the wait
     * dialog that the callbacks dismiss.
     */
    private fun initView() {
        context = this
        StatusBarHelper.setColor(this, ContextCompat.getColor(context, R.color.colorWhite), 0)
        StatusBarHelper.setLightMode(this)
        isMiniProgram = intent.getBooleanExtra("isMiniProgram", true)
        mWaitPorgressDialog = hp1(this)
        // A value of 1 tags events "test" and 3 tags them "prod"; any other value adds no
        // environment key.
        if (e11.a.a() == 1) {
            trackParams.put("environment", "test")
        } else if (e11.a.a() == 3) {
            trackParams.put("environment", "prod")
        }
    }

    /**
     * Builds an orderNo and userId JSON object, URL-encodes it as UTF-8 and passes it as the
     * params query of the target page. The WeChat row launches a mini-program through the SDK, and
     * the Alipay row opens a deep link with ACTION_VIEW. The result is found later by the polling
     * in onResume.
     */
    private fun payByThirdApp() {
        val jsonObject = JSONObject()
        jsonObject.put("orderNo", orderNo)
        jsonObject.put("userId", pc1.c())
        if (findViewById<CheckBox>(R.id.wechat_cb).isChecked) {
            try {
                if (d2.a.b(this, "YOUR_WECHAT_APP_ID")) {
                    val wxapi: IWXAPI = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID")
                    val req = WXLaunchMiniProgram.Req()
                    req.userName = "YOUR_MINI_PROGRAM_ID"
                    req.path =
                        "/pages/pay/payTransfer/index?params=" + URLEncoder.encode(
                            jsonObject.toString(),
                            "UTF-8"
                        )
                    // A value of 1 opens the preview build and 3 the release build; any other
                    // value keeps the request's default type.
                    if (e11.a.a() == 1) {
                        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW
                    } else if (e11.a.a() == 3) {
                        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
                    }
                    // 发送调起
                    wxapi.sendReq(req)
                    trackParams.put("payMethod", "wx")
                } else {
                    // Clearing the flag stops onResume from polling for a payment that never
                    // started.
                    payInProgress = false
                    Toast.makeText(this, "未安装微信应用", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
            }
        } else if (findViewById<CheckBox>(R.id.aliPay_cb).isChecked) {
            if (d2.a.a(this)) {
                val uri =
                    Uri.parse("alipays://platformapi/startapp?appId=YOUR_ALIPAY_APP_ID&page=pages/pay/index?params=" + URLEncoder.encode(
                        jsonObject.toString(),
                        "UTF-8"
                    ))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // REORDER_TO_FRONT brings an already running instance of the target activity
                // forward instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
                trackParams.put("payMethod", "zfb")
            } else {
                payInProgress = false
                Toast.makeText(this, "未安装支付宝应用", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Asks the server to create a payment on the selected channel, then acts on payType: "app"
     * passes the returned model to the WeChat or Alipay client according to the checkbox, "qr"
     * opens the code screen, and any other value only sends the tracking event.
     */
    private fun createOrderAndPay() {
        var jsonMap = ""
        val map = JSONObject()
        // productId is the current time in whole seconds; only the WeChat channel sends this map,
        // and the Alipay channel sends an empty string.
        map.put("productId", System.currentTimeMillis() / 1000)
        if (findViewById<CheckBox>(R.id.wechat_cb).isChecked) {
            selectedChannel = wechatChannel
            jsonMap = map.toString()
        } else {
            selectedChannel = aliChannel
        }
        e11Api().f(
            selectedChannel,
            jsonMap,
            payType,
            payNo,
            object : g81 {
                override fun a(json: String) {
                    // Sets handleCallBack's gate again and clears any leftover cancel flag before
                    // this attempt's client callbacks can arrive.
                    handlePayResult = true
                    cancel = false
                    hideWaitDialog()
                    val data = JSONObject(json)
                    expireTime = data.optLong("expireTime")
                    mPayModel = g11(data.optString("payLoad"), data.optString("payNo"))
                    when (payType) {
                        "app" -> {
                            if (findViewById<CheckBox>(R.id.wechat_cb).isChecked) {
                                // payWithWechatApp throws when mPayModel.a() is null or not a JSON
                                // object, and that ends here as a format-error toast.
                                try {
                                    payWithWechatApp(mPayModel)
                                    trackParams.put("payMethod", "wx")
                                } catch (e: Exception) {
                                    Toast.makeText(context, "微信支付数据格式有问题", Toast.LENGTH_SHORT).show()
                                }
                            } else if (findViewById<CheckBox>(R.id.aliPay_cb).isChecked) {
                                payWithSdk(mPayModel)
                                trackParams.put("payMethod", "zfb")
                            }
                        }
                        "qr" -> {
                            openPayCode()
                        }
                    }
                    val jsonObject = JSONObject()
                    jsonObject.put("channel", selectedChannel)
                    jsonObject.put("mapJson", jsonMap)
                    jsonObject.put("payType", payType)
                    jsonObject.put("payNo", payNo)
                    trackParams.put("param", jsonObject)
                    ZhugeSDK.getInstance().track(context, "action_app_appPay", trackParams)
                }

                override fun b(errorCode: String?, errorMsg: String?) {
                    hideWaitDialog()
                    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * The two rows act as a radio group: clicking one checks its box, unchecks the other and
     * selects its channel code.
     */
    private fun bindClicks() {
        findViewById<ConstraintLayout>(R.id.wechat_pay_cl).setOnClickListener {
            findViewById<CheckBox>(R.id.wechat_cb).isChecked = true
            findViewById<CheckBox>(R.id.aliPay_cb).isChecked = false
            selectedChannel = wechatChannel
        }
        findViewById<ConstraintLayout>(R.id.ali_pay_cl).setOnClickListener {
            findViewById<CheckBox>(R.id.wechat_cb).isChecked = false
            findViewById<CheckBox>(R.id.aliPay_cb).isChecked = true
            selectedChannel = aliChannel
        }
        findViewById<TextView>(R.id.pay_bt).setOnClickListener {
            onPayClick()
        }
        left_icon.setOnClickListener {
            onBackPressed()
        }
    }

    private var token = ""

    /**
     * Maps channel names to codes, the last match winning if a name repeats. A row is shown only
     * when both its code and its name match the expected pair, so a channel with the right name
     * but another code sets the code without showing the row.
     */
    private fun bindOrderInfo() {
        for (item in mPayShowModel.channels) {
            if (TextUtils.equals(item.name, "微信")) {
                wechatChannel = item.code
            } else if (TextUtils.equals(item.name, "支付宝")) {
                aliChannel = item.code
            }
        }
        // The mini-program flow shows a fixed title instead of the order subject.
        if (isMiniProgram) {
            order_num.text = "订单支付"
        } else {
            order_num.text = mPayShowModel.subject
        }
        // amount is in cents. It is divided by 100 to two decimals, rounding half up,
        // so 1999.0 becomes "19.99" and 12345.6 becomes "123.46". Building from amount.toString()
        // uses the double's printed digits rather than its binary value.
        val format = BigDecimal(mPayShowModel.amount.toString()).divide(
            BigDecimal("100"),
            2,
            RoundingMode.HALF_UP
        ).toString()
        order_price.text = format
        order_price.text = io.b(format)
        // Uses the same division by 100 as order_price, so an amount of 500.0 gives a button
        // reading ￥5.00.
        pay_bt.text = String.format(
                "确认支付￥%s",
        BigDecimal(
                mPayShowModel.amount.toString()
        ).divide(
                BigDecimal("100"),
                2,
                RoundingMode.HALF_UP
        )
        )
        order_price_icon.visibility = View.VISIBLE
        for (channel in mPayShowModel.channels) {
            if (TextUtils.equals(
                    channel.code,
                    "aggregate_wx"
                ) && TextUtils.equals(channel.name, "微信")
            ) {
                findViewById<ConstraintLayout>(R.id.wechat_pay_cl).visibility =
                        View.VISIBLE
            }
            if (TextUtils.equals(
                    channel.code,
                    "aggregate_alipay"
                ) && TextUtils.equals(channel.name, "支付宝")
            ) {
                findViewById<ConstraintLayout>(R.id.ali_pay_cl).visibility =
                        View.VISIBLE
            }
        }
    }


    /**
     * A dialog that is already showing is dismissed and shown again with the new message.
     */
    private fun showWaitDialog(title: String?) {
        if (mWaitPorgressDialog.isShowing) {
            mWaitPorgressDialog.dismiss()
        }
        mWaitPorgressDialog.setMessage(title)
        mWaitPorgressDialog.show()
    }


    /**
     * isMiniPay picks the flow in onCreate and isFinishPay becomes finishNow; the caller's result
     * arrives through sendResult.
     */
    companion object Launcher {
        /**
         * 调起支付界面的方法
         *
         * @param isFinishPay 是否跳转确认支付结果界面 false 跳转 true 不跳转
         */
        fun launch(
            context: Activity,
            payType: String,
            payNo: String,
            requestCode: Int,
            isMiniPay: Boolean,
            isFinishPay: Boolean
        ) {
            val intent = Intent(context, PayActivity::class.java)
            intent.putExtra("payType", payType)
            intent.putExtra("payNo", payNo)
            intent.putExtra("isMiniProgram", isMiniPay)
            intent.putExtra("isFinish", isFinishPay)
            context.startActivityForResult(intent, requestCode)
        }
    }

    private fun startTimer(expireTime: Long) {
        // expireTime is in seconds. For example, 900 gives a 15-minute countdown that updates
        // every second, and when it ends the pay button is disabled. A countdown already running
        // (from the replay in onRestoreInstanceState) is cancelled first, so only one is kept.
        this.countDownTimer?.get()?.cancel()
        val countDownTimer: CountDownTimer = object : CountDownTimer(expireTime * 1000, 1000) {
            override fun onFinish() {
                order_time.text = "支付已过期请重新下单"
                pay_bt.isEnabled = false
            }

            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds left, e.g. 61500 ms gives 61.
                timeLeft = millisUntilFinished / 1000
                order_time.text =
                    String.format("剩余支付时间:%s", ni1.a.a(millisUntilFinished / 1000))
            }
        }.start()
        this.countDownTimer = WeakReference(countDownTimer)
    }

    /**
     * On success it goes through handleCallBack; an error shows a toast, a cancel sets the flag
     * that queryPayStatus reports on resume, and c opens the result screen with status 1 and the
     * message.
     */
    private fun payWithSdk(payModel: g11) {
        val aliPayClient = k1()
        val aliPayRequest = m1()
        aliPayRequest.b(payModel.a())
        aliPayClient.e(this, aliPayRequest, object : qj0 {
            override fun a() {
                handleCallBack()
            }

            override fun b(errorMessage: String?) {
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
            }

            override fun cancel() {
                cancel = true
            }

            override fun c(resultCode: Int, msg: String?) {
                PayResultActivity.launch(context, 1, msg, requestCode)
            }
        })
    }

    /**
     * Both payType branches need one of the two boxes checked before startPay runs; any other
     * payType ignores the click.
     */
    private fun onPayClick() {
        if (payType == "app") {
            if (!findViewById<CheckBox>(R.id.wechat_cb).isChecked && !findViewById<CheckBox>(R.id.aliPay_cb).isChecked) {
                Toast.makeText(context, "请选择支付方式", Toast.LENGTH_SHORT).show()
            } else {
                startPay()
            }
        } else if (payType == "qr") {
            if (!findViewById<CheckBox>(R.id.wechat_cb).isChecked && !findViewById<CheckBox>(R.id.aliPay_cb).isChecked) {
                Toast.makeText(context, "请选择支付方式", Toast.LENGTH_SHORT).show()
            } else {
                startPay()
            }
        }
    }

    /**
     * Synchronized on the activity, so concurrent completions test and clear handlePayResult one
     * at a time and only the first goes on.
     */
    @Synchronized
    private fun handleCallBack() {
        if (handlePayResult) {
            handlePayResult = false
        } else {
            return
        }
        // With finishNow the screen closes at once and reports isPay as true; otherwise the
        // handler from e11.a.d() runs when it is present, and if not, the result screen opens with
        // status 0.
        if (finishNow) {
            isPaid = true
            sendResult()
        } else {
            if (e11.a.d() != null) {
                e11.a.d()?.a()
            } else {
                PayResultActivity.launch(context, 0, "", requestCode)
            }
        }
    }

    /**
     * Copies seven fields from the JSON into the request; optString gives an empty string for any
     * missing field, and the request is still sent.
     */
    private fun payWithWechatApp(payModel: g11) {
        val wxPayClient = fp1.b()
        val wxPayRequest = gp1()
        val json = JSONObject(payModel.a()!!)
        wxPayRequest.n(json.optString("timeStamp"))
        wxPayRequest.m(json.optString("sign"))
        wxPayRequest.l(json.optString("prepayId"))
        wxPayRequest.k(json.optString("partnerId"))
        wxPayRequest.h(json.optString("appId"))
        wxPayRequest.i(json.optString("nonceStr"))
        wxPayRequest.j(json.optString("packageValue"))
        wxPayClient.f(this, wxPayRequest, object : qj0 {
            override fun b(errorMessage: String?) {
                Log.e("PayActivity", "error")
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
            }

            override fun cancel() {
                Log.e("PayActivity", "cancel")
                cancel = true
            }

            override fun c(resultCode: Int, msg: String?) {
                Log.e("PayActivity", "code" + resultCode + "message" + msg)
                PayResultActivity.launch(context, 1, msg, requestCode)
            }

            override fun a() {
                Log.e("PayActivity", "success")
                handleCallBack()
            }
        })
    }

    /**
     * Passes the amount divided by 100 to two places, the create-payment expiry, mPayModel.a(), 0
     * when the WeChat box is checked and 1 otherwise, the channel and payNo; createOrderAndPay
     * must have set mPayModel first.
     */
    private fun openPayCode() {
        PayCodeActivity.launch(
            this,
            BigDecimal(
                mPayShowModel.amount.toString()
            ).divide(
                BigDecimal("100"),
                2,
                RoundingMode.HALF_UP
            ).toString(),
            expireTime,
            mPayModel.a(),
            requestCode,
            if (findViewById<CheckBox>(R.id.wechat_cb).isChecked) 0
            else 1,
            selectedChannel,
            payNo
        )
    }

    /**
     * Always RESULT_OK; callers can tell a payment from an exit only by the isPay extra.
     */
    fun sendResult() {
        val intent = Intent()
        intent.putExtra("isPay", isPaid)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Builds a new dialog on each call. The content view is set after show() because an
     * AlertDialog installs its own layout when it is first shown, which would replace an earlier
     * setContentView.
     */
    fun showExitDialog() {
        mAlertDialog = AlertDialog.Builder(context, R.style.CompatAppTheme).create()
        val view = View.inflate(context, R.layout.layout_general_dialog, null)
        val dialogWindow = mAlertDialog.window
        dialogWindow?.setGravity(Gravity.CENTER)
        dialogWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mAlertDialog.setCanceledOnTouchOutside(true)
        mAlertDialog.show()
        dialogWindow?.setContentView(view)
        val lp = dialogWindow?.attributes
        lp?.run {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        }
        lp?.dimAmount = 0.5f //设置灰度
        dialogWindow?.attributes = lp
        // The left button exits with a result; the right one only closes the dialog and leaves
        // exitCount at 1.
        view.findViewById<TextView>(R.id.footer_left_button).setOnClickListener {
            mAlertDialog.dismiss()
            sendResult()
        }
        view.findViewById<TextView>(R.id.footer_right_button).setOnClickListener {
            mAlertDialog.dismiss()
        }
    }

    override fun onBackPressed() {
        if (exitCount > 0) {
            sendResult()
        } else {
            exitCount++
            showExitDialog()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        // Held weakly so this reference does not keep the activity alive after it is destroyed.
        WXEntryActivity.handler = WeakReference(this)
        initView()
        if (isMiniProgram) {
            trackParams.put("payType", "applet")
            fetchMiniPayInfo()
            // The token is saved with the order response in onSaveInstanceState and passed back to
            // pc1.g on restore; the app flow saves an empty string.
            token = pc1.b()
        } else {
            trackParams.put("payType", "app")
            fetchAppPayInfo()
        }
        bindClicks()
    }


    /**
     * Stops both timers so neither one updates views or starts a poll after the screen is gone.
     */
    override fun onDestroy() {
        countDownTimer?.get()?.cancel()
        timer?.get()?.cancel()
        super.onDestroy()
    }

    override fun onReq(req: BaseReq?) {

    }

    /**
     * An extMsg of "wechat" opens a fixed link with ACTION_VIEW; any other response is ignored.
     */
    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            val extMsg: String? = (resp as WXLaunchMiniProgram.Resp).extMsg
            if (extMsg == "wechat") {
                val uri =
                    Uri.parse("https://ur.alipay.com/YOUR_SHORT_LINK")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }
    }

    /**
     * Replays the saved response through showResult, which binds the views again and restarts the
     * countdown from the response's full expireTime, not from the time that was left.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val requestToken = savedInstanceState.getString("token")
        if (!TextUtils.isEmpty(requestToken)) {
            pc1.g(requestToken!!)
        }
        val requestResult = savedInstanceState.getString("resultJsonString")
        if (!TextUtils.isEmpty(requestResult)) {
            showResult(requestResult!!)
        }

    }

    /**
     * Each return to this screen while payInProgress is set, a channel is chosen and payType is
     * "app" shows the wait dialog and checks the status: loopResult in the mini-program flow,
     * queryPayStatus otherwise.
     */
    override fun onResume() {
        super.onResume()
        if (!TextUtils.isEmpty(selectedChannel) && payInProgress && payType == "app") {
            showWaitDialog("支付中请稍后")
            if (isMiniProgram) {
                loopResult()
            } else {
                queryPayStatus()
            }
        }
    }

    /**
     * Nothing is saved until an order-info response has arrived; the token is saved along with it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        resultJson?.let {
            outState.putString("resultJsonString", it)
            outState.putString("token", token)
        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Checks the status by channel and payNo. A reply of exactly "true" completes the payment; any
     * other reply shows a cancel toast once if a client reported a cancel, and otherwise does
     * nothing.
     */
    private fun queryPayStatus() {
        e11Api().h(selectedChannel, payNo, object : g81 {
            override fun a(json: String) {
                hideWaitDialog()
                if (TextUtils.equals(json, "true")) {
                    handleCallBack()
                    // the response is a bare "true", not a JSON object
                    trackParams.put("result", json)
                    ZhugeSDK.getInstance().track(context, "action_app_payResult", trackParams)
                } else {
                    if (cancel) {
                        cancel = false
                        Toast.makeText(context, "取消支付", Toast.LENGTH_SHORT).show()
                    }
                }

            }

            override fun b(errorCode: String?, errorMsg: String?) {
                hideWaitDialog()
            }
        })
    }

    private fun hideWaitDialog() {
        if (mWaitPorgressDialog != null) {
            mWaitPorgressDialog.dismiss()
        }
    }

    private fun startPay() {
        // onResume checks payInProgress before polling or querying the payment's status.
        payInProgress = true
        // The mini-program flow hands off to another app and relies on polling in onResume, while
        // the app flow creates a payment first.
        if (isMiniProgram) {
            payByThirdApp()
        } else {
            createOrderAndPay()
        }
    }
}
