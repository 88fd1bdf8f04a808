/*
 * Implements the auth client on the WeChat OpenSDK. launch checks the state and whether the app is
 * installed, then sends a SendAuth request. Responses and acknowledgements go through the shared
 * WechatAuthEventBus, not through the SDK object.
 */
package com.zenlelix.mobile.data.auth

import android.content.Context
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.flow.Flow

class OpenSdkWechatAuthClient(
    context: Context,
    private val wechatAppId: String,
) : WechatAuthClient {
    private val appContext = context.applicationContext
    /**
     * The SDK object is built on first use, so constructing the client makes no SDK call; the app
     * is registered only when the id is non-blank.
     */
    private val api by lazy {
        WXAPIFactory.createWXAPI(appContext, wechatAppId, true).also { sdkApi ->
            if (wechatAppId.isNotBlank()) {
                sdkApi.registerApp(wechatAppId)
            }
        }
    }

    override val responses: Flow<WechatAuthResponse> = WechatAuthEventBus.responses

    override fun isWechatInstalled(): Boolean {
        // Any exception from the SDK install check counts as not installed.
        return runCatching { api.isWXAppInstalled }.getOrDefault(false)
    }

    override fun launch(state: String): WechatAuthLaunchResult {
        if (state.isBlank()) {
            return WechatAuthLaunchResult.Failed("登录状态无效，请重试。")
        }
        if (!isWechatInstalled()) {
            return WechatAuthLaunchResult.Failed("未检测到可用微信，请安装或升级微信。")
        }
        val request = SendAuth.Req().apply {
            scope = WECHAT_AUTH_SCOPE
            this.state = state
        }
        // sendReq returning false and sendReq throwing both produce the same Failed message.
        return runCatching { api.sendReq(request) }
            .map { accepted ->
                if (accepted) WechatAuthLaunchResult.Launched else WechatAuthLaunchResult.Failed("暂时无法拉起微信登录，请稍后重试。")
            }
            .getOrElse {
                WechatAuthLaunchResult.Failed("暂时无法拉起微信登录，请稍后重试。")
            }
    }

    override fun acknowledge(response: WechatAuthResponse) {
        WechatAuthEventBus.acknowledge(response)
    }

    private companion object {
        const val WECHAT_AUTH_SCOPE = "snsapi_userinfo"
    }
}
