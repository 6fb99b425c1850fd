package com.lannetia.xyypayplugins

import android.app.Activity
import android.graphics.Color
import android.view.View
import androidx.core.graphics.ColorUtils

object StatusBarHelper {
    /** Colours the status bar, darkened by alpha (0 keeps the colour, 255 is black). */
    fun setColor(activity: Activity, color: Int, alpha: Int) {
        activity.window.statusBarColor = ColorUtils.blendARGB(color, Color.BLACK, alpha / 255f)
    }

    /** Dark status bar icons, for a light status bar. */
    fun setLightMode(activity: Activity) {
        val decor = activity.window.decorView
        decor.systemUiVisibility = decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
