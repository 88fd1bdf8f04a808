/*
 * Opens a WeChat mini program through the OpenSDK and reports the outcome as a
 * WechatMiniProgramLaunchResult instead of throwing. Both methods share one SDK handle, which is
 * created lazily on first use.
 */
package com.zenlelix.mobile.data.payment

import android.content.Context
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class OpenSdkWechatMiniProgramLaunchClient(
    context: Context,
    private val wechatAppId: String,
) : WechatMiniProgramLaunchClient {
    private val appContext = context.applicationContext
    /**
     * Registration is skipped for a blank app ID, but the handle is still created.
     */
    private val api by lazy {
        WXAPIFactory.createWXAPI(appContext, wechatAppId, true).also { iwxapi ->
            if (wechatAppId.isNotBlank()) {
                iwxapi.registerApp(wechatAppId)
            }
        }
    }

    override fun isWechatInstalled(): Boolean = runCatching { api.isWXAppInstalled }.getOrDefault(false)

    override fun launch(miniProgramId: String, path: String): WechatMiniProgramLaunchResult {
        // launch() re-checks installation itself, so it fails cleanly even when called without
        // availability().
        if (!isWechatInstalled()) return WechatMiniProgramLaunchResult.Failed("未检测到可用微信，请安装或升级微信。")
        val req = WXLaunchMiniProgram.Req().apply {
            userName = miniProgramId
            this.path = path
            // 0 = release build of the mini program
            miniprogramType = 0
        }
        // Any exception from sendReq counts as not sent and becomes Failed.
        val sent = runCatching { api.sendReq(req) }.getOrDefault(false)
        return if (sent) {
            WechatMiniProgramLaunchResult.Launched
        } else {
            WechatMiniProgramLaunchResult.Failed("暂时无法打开微信小程序，请稍后重试。")
        }
    }
}
