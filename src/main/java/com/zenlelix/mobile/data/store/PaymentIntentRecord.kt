/*
 * Payment intent serialized to JSON by CurrentJobStore; outTradeNo defaults to null and may be
 * omitted.
 */
package com.zenlelix.mobile.data.store

import kotlinx.serialization.Serializable

@Serializable
data class PaymentIntentRecord(
    val clientOrderId: String,
    val quantity: Int,
    val createdAtMillis: Long,
    val outTradeNo: String? = null,
)
