/*
 * Checks whether the pay apps are installed. a asks the package manager for a fixed package and
 * turns NameNotFoundException into false. b asks the WeChat SDK, using the given app id.
 */
package com.zhuge

import android.content.Context
import android.content.pm.PackageManager
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class d2 {
    companion object a {
        /** Alipay installed. */
        fun a(context: Context): Boolean = try {
            context.packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        /** WeChat installed, as the WeChat SDK sees it. */
        fun b(context: Context, appId: String): Boolean =
            WXAPIFactory.createWXAPI(context, appId).isWXAppInstalled
    }
}
