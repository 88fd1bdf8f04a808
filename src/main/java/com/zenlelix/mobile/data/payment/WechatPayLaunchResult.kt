/*
 * Result of starting a WeChat payment: Launched, or Failed with a message.
 */
package com.zenlelix.mobile.data.payment

sealed class WechatPayLaunchResult {
    data object Launched : WechatPayLaunchResult()
    data class Failed(val message: String) : WechatPayLaunchResult()
}
