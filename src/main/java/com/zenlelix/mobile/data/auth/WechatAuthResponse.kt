/*
 * Auth response fields; only errCode is required, the rest default to null.
 */
package com.zenlelix.mobile.data.auth

data class WechatAuthResponse(
    val errCode: Int,
    val errStr: String? = null,
    val code: String? = null,
    val state: String? = null,
)
