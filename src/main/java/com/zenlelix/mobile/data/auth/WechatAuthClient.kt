/*
 * Contract for checking installation, launching auth with a state string, and consuming responses.
 */
package com.zenlelix.mobile.data.auth

import kotlinx.coroutines.flow.Flow

interface WechatAuthClient {
    val responses: Flow<WechatAuthResponse>
    fun isWechatInstalled(): Boolean
    fun launch(state: String): WechatAuthLaunchResult
    fun acknowledge(response: WechatAuthResponse)
}
