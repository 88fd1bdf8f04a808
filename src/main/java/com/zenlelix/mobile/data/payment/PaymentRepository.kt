/*
 * Coordinates WeChat app payment for minute orders, with the server creating and reading orders
 * and the WeChat client launching payment. newClientOrderId feeds createAppMinuteOrder, and the
 * returned order feeds launchWechatPay. Outcomes come through responses, and getAppMinuteOrder
 * re-reads an order by its trade number.
 */
package com.zenlelix.mobile.data.payment

import com.zenlelix.mobile.data.api.ZenlelixApiClient
import com.zenlelix.mobile.data.api.dto.AppMinuteOrderDto
import java.util.UUID
import kotlinx.coroutines.flow.Flow

class PaymentRepository(
    private val apiClient: ZenlelixApiClient,
    private val wechatPayClient: WechatPayClient,
    private val localWechatPayEnabled: Boolean,
    private val wechatAppId: String,
) {
    val responses: Flow<WechatPayResponse> = wechatPayClient.responses

    fun availability(): PaymentAvailability = PaymentAvailability(
        localWechatPayEnabled = localWechatPayEnabled,
        appIdConfigured = wechatAppId.isConfiguredWechatAppId(),
        wechatInstalled = if (localWechatPayEnabled && wechatAppId.isConfiguredWechatAppId()) {
            wechatPayClient.isWechatInstalled()
        } else {
            false
        },
    )

    /**
     * Produces "app_<epoch millis>_<8 hex chars>", where take(8) keeps exactly the UUID's first
     * hex group.
     */
    fun newClientOrderId(): String = "app_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}"

    suspend fun createAppMinuteOrder(quantity: Int, clientOrderId: String): AppMinuteOrderDto =
        apiClient.createAppMinuteOrder(quantity, clientOrderId)

    suspend fun getAppMinuteOrder(outTradeNo: String): AppMinuteOrderDto =
        apiClient.getAppMinuteOrder(outTradeNo)

    fun launchWechatPay(order: AppMinuteOrderDto): WechatPayLaunchResult {
        // Checks run in this order, so missing params are reported before an unsupported payment
        // method or a disabled local configuration.
        val params = order.appPaymentParams ?: return WechatPayLaunchResult.Failed("支付参数暂不可用，请稍后再试。")
        if (order.paymentMethod != "app") return WechatPayLaunchResult.Failed("支付方式暂不支持，请稍后再试。")
        if (!localWechatPayEnabled || !wechatAppId.isConfiguredWechatAppId()) {
            return WechatPayLaunchResult.Failed("APP 支付暂未配置。")
        }
        return wechatPayClient.launch(params = params, outTradeNo = order.outTradeNo)
    }

    private fun String.isConfiguredWechatAppId(): Boolean {
        if (isBlank() || !startsWith("wx") || contains("placeholder", ignoreCase = true)) return false
        return true
    }
}
