/*
 * Holds the trade number, client order id and quantity of one payment.
 */
package com.zenlelix.mobile.ui.home

data class PaymentAttempt(
    val outTradeNo: String,
    val clientOrderId: String,
    val quantity: Int,
)
