/*
 * Result of a mini-program launch attempt: Launched, or Failed carrying a message.
 */
package com.zenlelix.mobile.data.payment

sealed class WechatMiniProgramLaunchResult {
    data object Launched : WechatMiniProgramLaunchResult()
    data class Failed(val message: String) : WechatMiniProgramLaunchResult()
}
