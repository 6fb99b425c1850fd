/*
 * Shows the outcome of a payment. Type 0 reads as success, and any other type reads as failure
 * with an optional message. launch starts it for a result with the caller's request code.
 */
package com.lannetia.xyypayplugins

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** The result of a payment: type 0 success, 1 failure with its message. */
class PayResultActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_result)
        val msg = intent.getStringExtra("msg")
        // The message is ignored on success. A failure with a null or empty message shows only the
        // failure text; otherwise the message goes on a second line.
        findViewById<TextView>(R.id.result_text).text =
            if (intent.getIntExtra("type", 0) == 0) "支付成功"
            else if (msg.isNullOrEmpty()) "支付失败" else "支付失败\n$msg"
    }

    companion object {
        fun launch(context: Activity, type: Int, msg: String?, requestCode: Int) {
            val intent = Intent(context, PayResultActivity::class.java)
            intent.putExtra("type", type)
            intent.putExtra("msg", msg)
            context.startActivityForResult(intent, requestCode)
        }
    }
}
