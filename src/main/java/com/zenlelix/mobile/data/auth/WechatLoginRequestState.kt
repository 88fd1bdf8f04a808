/*
 * Pairs the state sent to auth with the full nonce behind it.
 */
package com.zenlelix.mobile.data.auth

data class WechatLoginRequestState(
    val state: String,
    val clientNonce: String,
)
