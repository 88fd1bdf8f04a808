/*
 * Flags reported by PaymentRepository.availability() for deciding whether WeChat app payment can
 * be offered.
 */
package com.zenlelix.mobile.data.payment

data class PaymentAvailability(
    val localWechatPayEnabled: Boolean = false,
    val appIdConfigured: Boolean = false,
    val wechatInstalled: Boolean = false,
)
