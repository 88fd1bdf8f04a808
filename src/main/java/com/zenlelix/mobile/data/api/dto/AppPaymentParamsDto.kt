/*
 * Holds payment parameters for kotlinx.serialization; every field is required, and the JSON key
 * "package" maps to packageValue, since package is a Kotlin keyword.
 */
package com.zenlelix.mobile.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppPaymentParamsDto(
    val appid: String,
    val partnerid: String,
    val prepayid: String,
    @SerialName("package") val packageValue: String,
    val noncestr: String,
    val timestamp: String,
    val sign: String,
)
