/*
 * Opens a pay screen for one order against a running pay server and prints what it shows. It first
 * sets the server address, the environment and the session values on e11.a and pc1. It then waits
 * until the pay button is enabled or a toast appears, so it also ends when loading fails. Last, it
 * prints six views' texts and saves the whole window as a PNG.
 */
package com.lannetia.xyypayplugins

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import com.zhuge.e11
import com.zhuge.pc1
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The README's start, not part of `mvn test`: opens an order as a host app would, against a pay
 * server stand-in already running, prints the screen's texts and saves target/pay-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PayScreenExample {
    @Test
    fun openOrder() {
        // The system properties payServer, payType and payNo point a run at another server or
        // order without editing the test.
        e11.a.baseUrl = System.getProperty("payServer", "http://127.0.0.1:8080")
        e11.a.environment = 1
        pc1.g("example-token")
        pc1.userId = "U1001"
        val pay = openPay(System.getProperty("payType", "app"), System.getProperty("payNo", "P1001"), false)
        waitFor { pay.findViewById<View>(R.id.pay_bt).isEnabled || ShadowToast.getTextOfLatestToast() != null }
        println("toast: " + ShadowToast.getTextOfLatestToast())
        for (id in listOf(R.id.order_num, R.id.order_price, R.id.order_time, R.id.wechat_cb, R.id.aliPay_cb, R.id.pay_bt)) {
            val view = pay.findViewById<TextView>(id)
            // isShown is false when the view or any ancestor is not visible, so a payment option
            // the order lacks shows up as "(hidden)".
            println(pay.resources.getResourceEntryName(id) + ": " + view.text + if (view.isShown) "" else " (hidden)")
        }
        val root = pay.window.decorView
        // Bitmap.createBitmap rejects a zero width or height, so the window must already be laid
        // out here.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, so target must exist there. PNG is
        // lossless, so the quality value 100 has no effect.
        File("target/pay-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/pay-screen.png")
    }
}
