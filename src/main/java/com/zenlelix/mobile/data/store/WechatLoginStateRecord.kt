/*
 * Serializable record pairing a state string and client nonce with their creation time in
 * milliseconds.
 */
package com.zenlelix.mobile.data.store

import kotlinx.serialization.Serializable

@Serializable
data class WechatLoginStateRecord(
    val state: String,
    val clientNonce: String,
    val createdAtMillis: Long,
)
