/*
 * Holds one minute-package purchase order as JSON, decoded or encoded through
 * kotlinx.serialization, with SerialName mapping snake_case keys onto the properties.
 */
package com.zenlelix.mobile.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys for properties without defaults must be present, or decoding throws. Currency, paidAt,
 * credited, paymentMethod and appPaymentParams fall back to their defaults when missing.
 */
@Serializable
data class AppMinuteOrderDto(
    @SerialName("out_trade_no")
    val outTradeNo: String,
    val status: String,
    val quantity: Int,
    @SerialName("package_minutes")
    val packageMinutes: Int,
    @SerialName("total_minutes")
    val totalMinutes: Int,
    @SerialName("amount_cents")
    val amountCents: Int,
    val currency: String = "CNY",
    @SerialName("created_at")
    val createdAt: String,
    @SerialName("expires_at")
    val expiresAt: String,
    @SerialName("paid_at")
    val paidAt: String? = null,
    val credited: Boolean = false,
    @SerialName("payment_method")
    val paymentMethod: String = "app",
    @SerialName("app_payment_params")
    val appPaymentParams: AppPaymentParamsDto? = null,
)
