package com.lannetia.xyypayplugins.model

/** An order as the pay screen shows it; amount is in cents, expireTime in seconds left. */
data class PayShowResult(
    val amount: Double,
    val channels: List<Channel>,
    val expireTime: Long,
    val payNo: String,
    val subject: String
)
