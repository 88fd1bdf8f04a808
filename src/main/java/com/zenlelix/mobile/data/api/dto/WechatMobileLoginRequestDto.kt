/*
 * Request body for a WeChat mobile login, serialized with the nonce under the JSON key
 * client_nonce.
 */
package com.zenlelix.mobile.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WechatMobileLoginRequestDto(
    val code: String,
    val state: String,
    @SerialName("client_nonce") val clientNonce: String,
)
