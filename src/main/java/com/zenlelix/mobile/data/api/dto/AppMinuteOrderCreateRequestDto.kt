/*
 * Serializable request body holding a quantity and an optional client order ID.
 */
package com.zenlelix.mobile.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Quantity defaults to 1, and the ID uses the JSON name client_order_id.
 */
@Serializable
data class AppMinuteOrderCreateRequestDto(
    val quantity: Int = 1,
    @SerialName("client_order_id") val clientOrderId: String? = null
)
