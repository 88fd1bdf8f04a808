/*
 * Starts WeChat app payment through the OpenSDK from server-issued payment parameters. The lazily
 * created SDK handle serves both the install check and launch. Payment outcomes are not returned
 * here; they are read from the shared WechatPayEventBus flow.
 */
package com.zenlelix.mobile.data.payment

import android.content.Context
import com.zenlelix.mobile.data.api.dto.AppPaymentParamsDto
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.flow.Flow

class OpenSdkWechatPayClient(
    context: Context,
    private val wechatAppId: String,
) : WechatPayClient {
    private val appContext = context.applicationContext
    /**
     * Results arrive asynchronously on this shared flow, not from launch().
     */
    override val responses: Flow<WechatPayResponse> = WechatPayEventBus.responses
    private val api by lazy {
        WXAPIFactory.createWXAPI(appContext, wechatAppId, true).also { iwxapi ->
            if (wechatAppId.isNotBlank()) {
                iwxapi.registerApp(wechatAppId)
            }
        }
    }

    override fun isWechatInstalled(): Boolean = runCatching { api.isWXAppInstalled }.getOrDefault(false)

    override fun launch(params: AppPaymentParamsDto, outTradeNo: String): WechatPayLaunchResult {
        if (!isWechatInstalled()) return WechatPayLaunchResult.Failed("未检测到可用微信，请安装或升级微信。")
        // Each field is copied as is from the server's parameters, and extData carries the order's
        // trade number with the request.
        val req = PayReq().apply {
            appId = params.appid
            partnerId = params.partnerid
            prepayId = params.prepayid
            packageValue = params.packageValue
            nonceStr = params.noncestr
            timeStamp = params.timestamp
            sign = params.sign
            extData = outTradeNo
        }
        // An exception from sendReq counts as not sent.
        val sent = runCatching { api.sendReq(req) }.getOrDefault(false)
        return if (sent) {
            WechatPayLaunchResult.Launched
        } else {
            WechatPayLaunchResult.Failed("暂时无法拉起微信支付，请稍后重试。")
        }
    }
}
