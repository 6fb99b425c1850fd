/*
 * One pay channel that an order offers: its code and the name shown for it.
 */
package com.lannetia.xyypayplugins.model

data class Channel(val code: String, val name: String)
