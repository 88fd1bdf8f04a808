/*
 * Holds the sign-in state, feature switches, payment package terms and quota reported for the
 * current user, as a kotlinx-serialization data class.
 */
package com.zenlelix.mobile.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only authenticated is required, so decoding fails without it. Every other key may be absent and
 * then takes its default, which reads as a guest with anonymous access and all login and payment
 * features off. Snake_case keys map through SerialName. The defaults give a package of 100 minutes
 * for 990 cents, at most 20 per order.
 */
@Serializable
data class AuthStatusDto(
    val authenticated: Boolean,
    val identity: String = "guest",
    val username: String? = null,
    @SerialName("display_user_id") val displayUserId: String? = null,
    val role: String? = null,
    @SerialName("auth_enabled") val authEnabled: Boolean = false,
    @SerialName("anonymous_access_enabled") val anonymousAccessEnabled: Boolean = true,
    @SerialName("wechat_login_enabled") val wechatLoginEnabled: Boolean = false,
    @SerialName("wechat_miniprogram_login_enabled") val wechatMiniProgramLoginEnabled: Boolean = false,
    @SerialName("wechat_mobile_login_enabled") val wechatMobileLoginEnabled: Boolean = false,
    @SerialName("wechat_miniprogram_app_launch_enabled") val wechatMiniProgramAppLaunchEnabled: Boolean = false,
    @SerialName("payment_enabled") val paymentEnabled: Boolean = false,
    @SerialName("web_payment_enabled") val webPaymentEnabled: Boolean = false,
    @SerialName("payment_package_minutes") val paymentPackageMinutes: Int = 100,
    @SerialName("payment_package_amount_cents") val paymentPackageAmountCents: Int = 990,
    @SerialName("payment_max_quantity") val paymentMaxQuantity: Int = 20,
    val quota: AuthQuotaStatusDto = AuthQuotaStatusDto(),
)
