/*
 * Outcome of trying to start auth; Failed carries a user-facing message.
 */
package com.zenlelix.mobile.data.auth

sealed class WechatAuthLaunchResult {
    data object Launched : WechatAuthLaunchResult()
    data class Failed(val message: String) : WechatAuthLaunchResult()
}
