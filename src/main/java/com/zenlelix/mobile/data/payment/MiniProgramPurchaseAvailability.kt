/*
 * Flags returned by MiniProgramPurchaseRepository.availability(), all defaulting to false.
 */
package com.zenlelix.mobile.data.payment

data class MiniProgramPurchaseAvailability(
    val localLaunchEnabled: Boolean = false,
    val appIdConfigured: Boolean = false,
    val miniProgramIdConfigured: Boolean = false,
    val wechatInstalled: Boolean = false,
)
