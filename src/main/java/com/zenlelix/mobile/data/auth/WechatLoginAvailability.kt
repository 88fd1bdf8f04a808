/*
 * Three separate flags for whether local login can be offered; all default to false.
 */
package com.zenlelix.mobile.data.auth

data class WechatLoginAvailability(
    val localWechatLoginEnabled: Boolean = false,
    val appIdConfigured: Boolean = false,
    val wechatInstalled: Boolean = false,
)
