/*
 * Holds everything the "mine" screen shows as one immutable Kotlin data class, so producers change
 * it through copy() and readers see a consistent snapshot. It groups progress flags and an error
 * message, account identity and remaining quota, the daily reward, login availability, in-app and
 * mini-program purchase availability, ledger rows and the about text. The defaults describe a
 * signed-out guest with the Guest identity scope, where login, purchase and mini-program purchase
 * cannot start.
 */
package com.zenlelix.mobile.ui.mine

import com.zenlelix.mobile.ui.home.AccountIdentityScope

/**
 * No field is derived from another, so whoever builds this state must keep related fields in step.
 * With the defaults, packageAmountCents 990 matches packagePrice "9.9", and purchaseTotalPrice
 * "9.9" is that price times purchaseQuantity 1. Changing the quantity or the price therefore means
 * updating the total as well. Likewise, each canStart flag is stored separately from the enabled,
 * configured and installed flags beside it.
 */
data class MineUiState(
    val isLoading: Boolean = false,
    val isLoginInProgress: Boolean = false,
    val isLogoutInProgress: Boolean = false,
    val errorMessage: String? = null,
    val isAuthenticated: Boolean = false,
    val identityScope: AccountIdentityScope = AccountIdentityScope.Guest,
    val userName: String = "未登录",
    val userId: String = "登录后生成用户 ID",
    val accountBadge: String = "游客",
    val remainingLabel: String = "游客剩余",
    val remainingValue: Int = 0,
    val remainingUnit: String = "次",
    val quotaNote: String = "游客每日 0 次",
    val todayGiftLabel: String = "登录赠送",
    val todayGiftMinutes: Int = 10,
    val dailyRewardStatus: String = "未登录",
    val dailyRewardText: String = "登录后自动发放每日分钟数",
    val dailyRewardClaimed: Boolean = false,
    val serverWechatMobileLoginEnabled: Boolean = false,
    val localWechatLoginEnabled: Boolean = false,
    val wechatLoginAppIdConfigured: Boolean = false,
    val wechatLoginInstalled: Boolean = false,
    val loginCanStart: Boolean = false,
    val loginStatusText: String? = null,
    val loginButtonText: String = "微信登录暂未开放",
    val loginDisabledReason: String = "微信登录暂未开放",
    val packageMinutes: Int = 100,
    val packageAmountCents: Int = 990,
    val packagePrice: String = "9.9",
    val paymentMaxQuantity: Int = 20,
    val purchaseQuantity: Int = 1,
    val purchaseTotalPrice: String = "9.9",
    val purchaseCanStart: Boolean = false,
    val backendPaymentEnabled: Boolean = false,
    val localWechatPayEnabled: Boolean = false,
    val wechatAppIdConfigured: Boolean = false,
    val wechatInstalled: Boolean = false,
    val isPurchaseInProgress: Boolean = false,
    val purchaseStatusText: String? = null,
    val purchaseButtonText: String = "APP 支付暂未配置",
    val purchaseDisabledReason: String = "APP 购买分钟包暂未开放",
    val serverMiniProgramPurchaseEnabled: Boolean = false,
    val localMiniProgramLaunchEnabled: Boolean = false,
    val miniProgramLaunchAppIdConfigured: Boolean = false,
    val miniProgramIdConfigured: Boolean = false,
    val miniProgramLaunchWechatInstalled: Boolean = false,
    val miniProgramPurchaseCanStart: Boolean = false,
    val isMiniProgramLaunchInProgress: Boolean = false,
    val miniProgramLaunchStatusText: String? = null,
    val miniProgramPurchaseButtonText: String = "去微信小程序购买",
    val miniProgramPurchaseDisabledReason: String = "小程序购买暂未开放",
    val ledgerItems: List<MineLedgerItemUi> = emptyList(),
    val ledgerEmptyText: String = "登录后查看每日额度和使用情况",
    val aboutText: String = "气泡音是一款在线音频处理工具，支持人声分离、伴奏提取、4轨分离、6轨分离、音频降噪和专业分离（含深度分离），适合歌曲处理、录音清理、翻唱制作和音频素材拆分。"
)
