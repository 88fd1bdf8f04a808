/*
 * Gates login on a local enable flag and an app id check. It delegates install checks and
 * launching to the auth client, and exchanges the returned code through the API client. The
 * clientNonce passed to exchangeMobileCode pairs with the state made by newRequestState.
 */
package com.zenlelix.mobile.data.auth

import com.zenlelix.mobile.data.api.ZenlelixApiClient
import java.util.UUID
import kotlinx.coroutines.flow.Flow

class WechatLoginRepository(
    private val apiClient: ZenlelixApiClient,
    private val wechatAuthClient: WechatAuthClient,
    private val localWechatLoginEnabled: Boolean,
    private val wechatAppId: String,
) {
    val responses: Flow<WechatAuthResponse> = wechatAuthClient.responses

    fun availability(): WechatLoginAvailability {
        val appIdConfigured = wechatAppId.isConfiguredWechatAppId()
        return WechatLoginAvailability(
            localWechatLoginEnabled = localWechatLoginEnabled,
            appIdConfigured = appIdConfigured,
            wechatInstalled = if (localWechatLoginEnabled && appIdConfigured) {
                wechatAuthClient.isWechatInstalled()
            } else {
                false
            },
        )
    }

    fun newRequestState(): WechatLoginRequestState {
        val nonce = UUID.randomUUID().toString()
        return WechatLoginRequestState(
            state = "qpy_${System.currentTimeMillis()}_${nonce.take(8)}",
            clientNonce = nonce,
        )
    }

    fun launchWechatLogin(state: String): WechatAuthLaunchResult {
        return if (!localWechatLoginEnabled || !wechatAppId.isConfiguredWechatAppId()) {
            WechatAuthLaunchResult.Failed("微信登录暂未开放。")
        } else {
            wechatAuthClient.launch(state = state)
        }
    }

    suspend fun exchangeMobileCode(
        code: String?,
        state: String?,
        clientNonce: String?,
    ) {
        if (!localWechatLoginEnabled || !wechatAppId.isConfiguredWechatAppId()) {
            throw WechatLoginUnavailableException()
        }
        // Null arguments become empty strings before the API call.
        apiClient.loginWithWechatMobile(code.orEmpty(), state.orEmpty(), clientNonce.orEmpty())
    }

    fun acknowledgeAuthResponse(response: WechatAuthResponse) {
        wechatAuthClient.acknowledge(response)
    }

    private fun String.isConfiguredWechatAppId(): Boolean {
        // Accepts only non-blank ids that start with wx and do not contain placeholder in any
        // letter case, so wxPlaceholder123 fails.
        return isNotBlank() &&
            startsWith("wx") &&
            !contains("placeholder", ignoreCase = true)
    }
}
