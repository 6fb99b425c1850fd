package com.zhuge

class ni1 {
    companion object a {
        /** Seconds left as "mm:ss". */
        fun a(seconds: Long): String = String.format("%02d:%02d", seconds / 60, seconds % 60)
    }
}
