package com.zhuge

import android.app.Activity
import android.app.ProgressDialog

/** The wait dialog shown while a payment's result is fetched. */
@Suppress("DEPRECATION")
class hp1(activity: Activity) : ProgressDialog(activity)
