/*
 * Starts WeChat payments for a trade number and exposes the later payment responses as a flow.
 */
package com.zenlelix.mobile.data.payment

import com.zenlelix.mobile.data.api.dto.AppPaymentParamsDto

import kotlinx.coroutines.flow.Flow

interface WechatPayClient {
    val responses: Flow<WechatPayResponse>
    fun isWechatInstalled(): Boolean
    fun launch(params: AppPaymentParamsDto, outTradeNo: String): WechatPayLaunchResult
}
