/*
 * Shows a QR order's pay code and waits for the payment. launch packs the amount, the seconds
 * left, the code's payload, the request code, the type, the channel and the pay number into the
 * intent, and starts the screen for a result. onCreate draws the payload as a QR bitmap and starts
 * a one-second countdown whose ticks also ask the pay server, through e11, whether the order is
 * paid. A "true" reply stops the timer, opens PayResultActivity as paid and closes this screen;
 * onDestroy stops the countdown.
 */
package com.lannetia.xyypayplugins

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.zhuge.g81
import com.zhuge.io
import com.zhuge.ni1

/** The pay code of a QR order: type 0 to scan with WeChat, 1 with Alipay. */
class PayCodeActivity : AppCompatActivity() {
    /**
     * Set to null once the order is found paid, so later "true" replies cannot open a second
     * result screen.
     */
    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_code)
        val channel = intent.getStringExtra("channel")
        val payNo = intent.getStringExtra("payNo")
        findViewById<TextView>(R.id.code_amount).text = "￥" + io.b(intent.getStringExtra("amount") ?: "")
        findViewById<TextView>(R.id.code_hint).text =
            if (intent.getIntExtra("type", 0) == 0) "请使用微信扫码支付" else "请使用支付宝扫码支付"
        findViewById<ImageView>(R.id.code_image).setImageBitmap(qrCode(intent.getStringExtra("payLoad") ?: "", 480))
        val time = findViewById<TextView>(R.id.code_time)
        // expireTime is in seconds: 900 gives a 900000 ms countdown ticking every 1000 ms. A
        // missing extra gives 0, and CountDownTimer then calls onFinish at once.
        timer = object : CountDownTimer(intent.getLongExtra("expireTime", 0) * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division: 899990 ms left gives 899, shown as "14:59"; 899 % 3 is 2, so
                // that tick sends no query.
                val seconds = millisUntilFinished / 1000
                time.text = String.format("剩余支付时间:%s", ni1.a.a(seconds))
                // The pay server is asked every three seconds whether the order is paid.
                if (seconds % 3 == 0L) {
                    e11Api().h(channel, payNo, object : g81 {
                        override fun a(json: String) {
                            if (json == "true" && timer != null) {
                                timer?.cancel()
                                timer = null
                                // The request code comes from the intent, so the result screen
                                // returns under the code that the caller gave launch.
                                PayResultActivity.launch(this@PayCodeActivity, 0, "", intent.getIntExtra("requestCode", 0))
                                finish()
                            }
                        }

                        override fun b(errorCode: String?, errorMsg: String?) {
                            // A failed query is asked again at the next poll.
                        }
                    })
                }
            }

            override fun onFinish() {
                time.text = "支付已过期请重新下单"
            }
        }.start()
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    private fun qrCode(text: String, size: Int): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // The pixel array is row by row: index i is column i % size and row i / size. With size
        // 480, index 481 is the pixel at (1, 1).
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    companion object {
        fun launch(
            context: Activity, amount: String, expireTime: Long, payLoad: String?, requestCode: Int,
            type: Int, channel: String, payNo: String?
        ) {
            val intent = Intent(context, PayCodeActivity::class.java)
            intent.putExtra("amount", amount)
            intent.putExtra("expireTime", expireTime)
            intent.putExtra("payLoad", payLoad)
            intent.putExtra("requestCode", requestCode)
            intent.putExtra("type", type)
            intent.putExtra("channel", channel)
            intent.putExtra("payNo", payNo)
            // The request code is also put in an extra, because a started activity cannot read the
            // code it was started with.
            context.startActivityForResult(intent, requestCode)
        }
    }
}
