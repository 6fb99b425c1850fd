package com.zhuge

object io {
    /** The price as shown: "19.90" gives "19.9", "20.00" gives "20". */
    fun b(price: String): String =
        if (price.contains('.')) price.trimEnd('0').trimEnd('.') else price
}
