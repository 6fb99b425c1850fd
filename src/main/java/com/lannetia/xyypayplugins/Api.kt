package com.lannetia.xyypayplugins

import com.zhuge.e11

/** The pay server's client. */
fun e11Api(): e11 = e11()
