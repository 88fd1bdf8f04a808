/*
 * Turns the server's account status and local WeChat readiness flags into the Mine screen's
 * display state, and keeps that state consistent as progress flags change. fromStatus and fallback
 * build a fresh state; the with* methods take an existing state, change one group of progress
 * fields and rebuild the rest. Every public builder ends in applyInteractiveState. It recomputes
 * the login, in-app payment and mini-program purchase gates, their button texts and disabled
 * reasons, and the clamped quantity and total price. Availability objects are stored flattened in
 * MineUiState and rebuilt by the *AvailabilityFrom helpers, so passing a state through any with*
 * method keeps them as they were.
 */
package com.zenlelix.mobile.ui.home

import com.zenlelix.mobile.data.api.dto.AuthQuotaStatusDto
import com.zenlelix.mobile.data.api.dto.AuthStatusDto
import com.zenlelix.mobile.data.auth.WechatLoginAvailability
import com.zenlelix.mobile.data.payment.MiniProgramPurchaseAvailability
import com.zenlelix.mobile.data.payment.PaymentAvailability
import com.zenlelix.mobile.ui.mine.MineLedgerItemUi
import com.zenlelix.mobile.ui.mine.MineLedgerTone
import com.zenlelix.mobile.ui.mine.MineUiState
import java.util.Locale

/**
 * Holds no mutable fields. Every method builds a new MineUiState from its inputs, so calls can
 * happen in any order without shared state.
 */
internal object MinePresentation {
    /**
     * Plain text constants with no formatting applied; no method in this object reads them.
     */
    const val ABOUT_TEXT = "气泡音是一款在线音频处理工具，支持人声分离、伴奏提取、4轨分离、6轨分离、音频降噪和专业分离（含深度分离），适合歌曲处理、录音清理、翻唱制作和音频素材拆分。"
    const val FILING_ICP = "冀ICP备2026011593号"
    const val FILING_PSB = "冀公网安备13082402000080号"

    /**
     * Builds a guest-looking state when no AuthStatusDto is at hand. Authentication and all three
     * server flags are forced off, so every canStart flag comes out false whatever the local
     * availability says, and all status texts start as null. Quantity and price fields keep
     * MineUiState's own defaults, which applyInteractiveState then clamps.
     */
    fun fallback(
        isLoading: Boolean = false,
        isLoginInProgress: Boolean = false,
        isLogoutInProgress: Boolean = false,
        errorMessage: String? = null,
        loginAvailability: WechatLoginAvailability = WechatLoginAvailability(),
        paymentAvailability: PaymentAvailability = PaymentAvailability(),
        miniProgramPurchaseAvailability: MiniProgramPurchaseAvailability = MiniProgramPurchaseAvailability(),
    ): MineUiState {
        // isLoading and isLogoutInProgress must be set on the receiver here, because
        // applyInteractiveState reads those two from the state rather than from its arguments.
        return MineUiState(
            isLoading = isLoading,
            isLoginInProgress = isLoginInProgress,
            isLogoutInProgress = isLogoutInProgress,
            errorMessage = errorMessage,
        ).applyInteractiveState(
            authenticated = false,
            serverWechatMobileLoginEnabled = false,
            backendPaymentEnabled = false,
            serverMiniProgramPurchaseEnabled = false,
            loginAvailability = loginAvailability,
            paymentAvailability = paymentAvailability,
            miniProgramPurchaseAvailability = miniProgramPurchaseAvailability,
            isLoginInProgress = isLoginInProgress,
            loginStatusText = null,
            isPurchaseInProgress = false,
            purchaseStatusText = null,
            isMiniProgramLaunchInProgress = false,
            miniProgramLaunchStatusText = null,
        )
    }

    /**
     * Fields derived from the status are filled first, and the caller's progress flags,
     * availability and texts are then layered on by applyInteractiveState. The status decides
     * authentication, the three server switches, quota values and package terms.
     */
    fun fromStatus(
        status: AuthStatusDto,
        isLoading: Boolean = false,
        isLoginInProgress: Boolean = false,
        isLogoutInProgress: Boolean = false,
        errorMessage: String? = null,
        loginAvailability: WechatLoginAvailability = WechatLoginAvailability(),
        paymentAvailability: PaymentAvailability = PaymentAvailability(),
        miniProgramPurchaseAvailability: MiniProgramPurchaseAvailability = MiniProgramPurchaseAvailability(),
        purchaseQuantity: Int = 1,
        loginStatusText: String? = null,
        isPurchaseInProgress: Boolean = false,
        purchaseStatusText: String? = null,
        isMiniProgramLaunchInProgress: Boolean = false,
        miniProgramLaunchStatusText: String? = null,
    ): MineUiState {
        val quota = status.quota
        val isAuthenticated = status.authenticated
        val identityScope = AccountIdentityBoundary.scopeFor(status)
        // Seconds are truncated to whole minutes. For example, 1800.0 daily seconds gives 30, and
        // a NaN or negative value gives 0.
        val dailyMinutes = quota.freeDailySeconds.toMinuteCount()
        val remainingMinutes = quota.remainingSeconds.toMinuteCount()
        // Guest counters are clamped at zero, so a negative server value shows as 0 jobs rather
        // than a negative count.
        val guestRemainingJobs = quota.guestRemainingJobs.coerceAtLeast(0)
        val guestDailyLimit = quota.guestDailyLimit.coerceAtLeast(0)

        // Package size, price and max quantity are normalized first. This gives the
        // purchaseQuantity clamp below an upper bound of at least 1, so coerceIn cannot throw on
        // an inverted range.
        val purchaseSummary = purchaseSummary(
            packageMinutes = status.paymentPackageMinutes,
            packageAmountCents = status.paymentPackageAmountCents,
            maxQuantity = status.paymentMaxQuantity,
        )

        // A signed-in user's name and ID both show displayUserId, or "QP" when it is null or
        // blank, while guests get fixed placeholder texts. remainingValue switches meaning with
        // the unit: minutes for signed-in users, remaining jobs for guests. dailyRewardClaimed
        // simply mirrors isAuthenticated.
        return MineUiState(
            isLoading = isLoading,
            isLoginInProgress = isLoginInProgress,
            isLogoutInProgress = isLogoutInProgress,
            errorMessage = errorMessage,
            isAuthenticated = isAuthenticated,
            identityScope = identityScope,
            userName = if (isAuthenticated) status.displayUserId?.takeIf { it.isNotBlank() } ?: "QP" else "未登录",
            userId = if (isAuthenticated) status.displayUserId?.takeIf { it.isNotBlank() } ?: "QP" else "登录后生成用户 ID",
            accountBadge = if (isAuthenticated) "已登录" else "游客",
            remainingLabel = if (isAuthenticated) "剩余分钟" else "游客剩余",
            remainingValue = if (isAuthenticated) remainingMinutes else guestRemainingJobs,
            remainingUnit = if (isAuthenticated) "分钟" else "次",
            quotaNote = if (isAuthenticated) "每日登录 +${dailyMinutes} 分钟" else "游客每日 ${guestDailyLimit} 次",
            todayGiftLabel = if (isAuthenticated) "今日赠送" else "登录赠送",
            dailyRewardStatus = if (isAuthenticated) "已领取" else "未登录",
            dailyRewardText = if (isAuthenticated) "今日登录奖励已自动发放" else "登录后自动发放每日分钟数",
            todayGiftMinutes = dailyMinutes,
            dailyRewardClaimed = isAuthenticated,
            ledgerItems = quota.friendlyQuotaLedger(isAuthenticated),
            packageMinutes = purchaseSummary.packageMinutes,
            packageAmountCents = purchaseSummary.packageAmountCents,
            packagePrice = purchaseSummary.packagePrice,
            paymentMaxQuantity = purchaseSummary.maxQuantity,
            purchaseQuantity = purchaseQuantity.coerceIn(1, purchaseSummary.maxQuantity),
        ).applyInteractiveState(
            authenticated = isAuthenticated,
            serverWechatMobileLoginEnabled = status.wechatMobileLoginEnabled,
            backendPaymentEnabled = status.paymentEnabled,
            serverMiniProgramPurchaseEnabled = status.wechatMiniProgramAppLaunchEnabled,
            loginAvailability = loginAvailability,
            paymentAvailability = paymentAvailability,
            miniProgramPurchaseAvailability = miniProgramPurchaseAvailability,
            isLoginInProgress = isLoginInProgress,
            loginStatusText = loginStatusText,
            isPurchaseInProgress = isPurchaseInProgress,
            purchaseStatusText = purchaseStatusText,
            isMiniProgramLaunchInProgress = isMiniProgramLaunchInProgress,
            miniProgramLaunchStatusText = miniProgramLaunchStatusText,
        )
    }

    /**
     * Clamps the new quantity to 1..paymentMaxQuantity; with max 20, 0 becomes 1 and 25 becomes
     * 20. This recomputes the total price and the purchase button text, and every other input is
     * passed back from the state unchanged.
     */
    fun withPurchaseQuantity(state: MineUiState, quantity: Int): MineUiState =
        state.copy(
            purchaseQuantity = quantity.coerceIn(1, state.paymentMaxQuantity),
        ).applyInteractiveState(
            authenticated = state.isAuthenticated,
            serverWechatMobileLoginEnabled = state.serverWechatMobileLoginEnabled,
            backendPaymentEnabled = state.backendPaymentEnabled,
            serverMiniProgramPurchaseEnabled = state.serverMiniProgramPurchaseEnabled,
            loginAvailability = loginAvailabilityFrom(state),
            paymentAvailability = paymentAvailabilityFrom(state),
            miniProgramPurchaseAvailability = miniProgramAvailabilityFrom(state),
            isLoginInProgress = state.isLoginInProgress,
            loginStatusText = state.loginStatusText,
            isPurchaseInProgress = state.isPurchaseInProgress,
            purchaseStatusText = state.purchaseStatusText,
            isMiniProgramLaunchInProgress = state.isMiniProgramLaunchInProgress,
            miniProgramLaunchStatusText = state.miniProgramLaunchStatusText,
        )

    /**
     * Only the purchase flag and text change. The other gates also test isPurchaseInProgress, so
     * starting a purchase turns loginCanStart and miniProgramPurchaseCanStart false. The
     * mini-program reason then becomes 支付处理中 unless logout, loading or login is checked first.
     */
    fun withPurchaseProgress(
        state: MineUiState,
        inProgress: Boolean,
        statusText: String?,
    ): MineUiState =
        state.applyInteractiveState(
            authenticated = state.isAuthenticated,
            serverWechatMobileLoginEnabled = state.serverWechatMobileLoginEnabled,
            backendPaymentEnabled = state.backendPaymentEnabled,
            serverMiniProgramPurchaseEnabled = state.serverMiniProgramPurchaseEnabled,
            loginAvailability = loginAvailabilityFrom(state),
            paymentAvailability = paymentAvailabilityFrom(state),
            miniProgramPurchaseAvailability = miniProgramAvailabilityFrom(state),
            isLoginInProgress = state.isLoginInProgress,
            loginStatusText = state.loginStatusText,
            isPurchaseInProgress = inProgress,
            purchaseStatusText = statusText,
            isMiniProgramLaunchInProgress = state.isMiniProgramLaunchInProgress,
            miniProgramLaunchStatusText = state.miniProgramLaunchStatusText,
        )

    /**
     * While login runs, the login button shows statusText, or 微信登录中 when it is null. Purchase and
     * mini-program launch are blocked, and their reasons read 微信登录中 unless logout or loading win
     * first.
     */
    fun withLoginProgress(
        state: MineUiState,
        inProgress: Boolean,
        statusText: String?,
    ): MineUiState =
        state.copy(
            isLoginInProgress = inProgress,
        ).applyInteractiveState(
            authenticated = state.isAuthenticated,
            serverWechatMobileLoginEnabled = state.serverWechatMobileLoginEnabled,
            backendPaymentEnabled = state.backendPaymentEnabled,
            serverMiniProgramPurchaseEnabled = state.serverMiniProgramPurchaseEnabled,
            loginAvailability = loginAvailabilityFrom(state),
            paymentAvailability = paymentAvailabilityFrom(state),
            miniProgramPurchaseAvailability = miniProgramAvailabilityFrom(state),
            isLoginInProgress = inProgress,
            loginStatusText = statusText,
            isPurchaseInProgress = state.isPurchaseInProgress,
            purchaseStatusText = state.purchaseStatusText,
            isMiniProgramLaunchInProgress = state.isMiniProgramLaunchInProgress,
            miniProgramLaunchStatusText = state.miniProgramLaunchStatusText,
        )

    /**
     * Launch progress drives the mini-program button text directly. While it is true,
     * loginCanStart and purchaseCanStart are false, and the login and purchase reasons read 小程序跳转中
     * when no earlier check applies.
     */
    fun withMiniProgramLaunchProgress(
        state: MineUiState,
        inProgress: Boolean,
        statusText: String?,
    ): MineUiState =
        state.applyInteractiveState(
            authenticated = state.isAuthenticated,
            serverWechatMobileLoginEnabled = state.serverWechatMobileLoginEnabled,
            backendPaymentEnabled = state.backendPaymentEnabled,
            serverMiniProgramPurchaseEnabled = state.serverMiniProgramPurchaseEnabled,
            loginAvailability = loginAvailabilityFrom(state),
            paymentAvailability = paymentAvailabilityFrom(state),
            miniProgramPurchaseAvailability = miniProgramAvailabilityFrom(state),
            isLoginInProgress = state.isLoginInProgress,
            loginStatusText = state.loginStatusText,
            isPurchaseInProgress = state.isPurchaseInProgress,
            purchaseStatusText = state.purchaseStatusText,
            isMiniProgramLaunchInProgress = inProgress,
            miniProgramLaunchStatusText = statusText,
        )

    /**
     * Each argument defaults to the current value, so callers pass only what changed. isLoading
     * and isLogoutInProgress must go through copy first, since applyInteractiveState reads them
     * from the receiver; isLoginInProgress is also passed as an argument. errorMessage feeds no
     * gate, so changing it alone leaves every canStart flag as it was.
     */
    fun withAccountProgress(
        state: MineUiState,
        isLoading: Boolean = state.isLoading,
        isLoginInProgress: Boolean = state.isLoginInProgress,
        isLogoutInProgress: Boolean = state.isLogoutInProgress,
        errorMessage: String? = state.errorMessage,
    ): MineUiState =
        state.copy(
            isLoading = isLoading,
            isLoginInProgress = isLoginInProgress,
            isLogoutInProgress = isLogoutInProgress,
            errorMessage = errorMessage,
        ).applyInteractiveState(
            authenticated = state.isAuthenticated,
            serverWechatMobileLoginEnabled = state.serverWechatMobileLoginEnabled,
            backendPaymentEnabled = state.backendPaymentEnabled,
            serverMiniProgramPurchaseEnabled = state.serverMiniProgramPurchaseEnabled,
            loginAvailability = loginAvailabilityFrom(state),
            paymentAvailability = paymentAvailabilityFrom(state),
            miniProgramPurchaseAvailability = miniProgramAvailabilityFrom(state),
            isLoginInProgress = isLoginInProgress,
            loginStatusText = state.loginStatusText,
            isPurchaseInProgress = state.isPurchaseInProgress,
            purchaseStatusText = state.purchaseStatusText,
            isMiniProgramLaunchInProgress = state.isMiniProgramLaunchInProgress,
            miniProgramLaunchStatusText = state.miniProgramLaunchStatusText,
        )

    /**
     * Computes all three action gates in one place. Each gate is an AND of four things: no other
     * action busy, the right auth state, the server switch on, and every local availability flag
     * true. The matching disabled reason is a separate when chain whose first failing check picks
     * the text. isLoading, isLogoutInProgress, purchaseQuantity, paymentMaxQuantity and
     * packageAmountCents come from the receiver, and everything else comes from the arguments.
     */
    private fun MineUiState.applyInteractiveState(
        authenticated: Boolean,
        serverWechatMobileLoginEnabled: Boolean,
        backendPaymentEnabled: Boolean,
        serverMiniProgramPurchaseEnabled: Boolean,
        loginAvailability: WechatLoginAvailability,
        paymentAvailability: PaymentAvailability,
        miniProgramPurchaseAvailability: MiniProgramPurchaseAvailability,
        isLoginInProgress: Boolean,
        loginStatusText: String?,
        isPurchaseInProgress: Boolean,
        purchaseStatusText: String?,
        isMiniProgramLaunchInProgress: Boolean,
        miniProgramLaunchStatusText: String?,
    ): MineUiState {
        // Clamped again here so that states built by fallback or by a plain copy also carry a
        // valid quantity. For example, a stored 0 becomes 1.
        val normalizedQuantity = purchaseQuantity.coerceIn(1, paymentMaxQuantity)
        val loginDisabledReason = loginDisabledReason(
            authenticated = authenticated,
            isLoading = isLoading,
            isLogoutInProgress = isLogoutInProgress,
            isPurchaseInProgress = isPurchaseInProgress,
            isMiniProgramLaunchInProgress = isMiniProgramLaunchInProgress,
            serverWechatMobileLoginEnabled = serverWechatMobileLoginEnabled,
            loginAvailability = loginAvailability,
        )
        // Login needs a signed-out user. Its own in-progress flag blocks a second start, but it is
        // not part of loginDisabledReason, because loginButtonText shows the status text in that
        // case.
        val canStartLogin = !authenticated &&
            !isLoading &&
            !isLogoutInProgress &&
            !isPurchaseInProgress &&
            !isMiniProgramLaunchInProgress &&
            !isLoginInProgress &&
            serverWechatMobileLoginEnabled &&
            loginAvailability.localWechatLoginEnabled &&
            loginAvailability.appIdConfigured &&
            loginAvailability.wechatInstalled
        val disabledReason = purchaseDisabledReason(
            authenticated = authenticated,
            isLoading = isLoading,
            isLoginInProgress = isLoginInProgress,
            isLogoutInProgress = isLogoutInProgress,
            isMiniProgramLaunchInProgress = isMiniProgramLaunchInProgress,
            backendPaymentEnabled = backendPaymentEnabled,
            paymentAvailability = paymentAvailability,
        )
        // Purchase needs a signed-in user. isPurchaseInProgress is left out of
        // purchaseDisabledReason for the same reason as login: the button text covers that case.
        val canStartPurchase = authenticated &&
            !isLoading &&
            !isLoginInProgress &&
            !isLogoutInProgress &&
            !isMiniProgramLaunchInProgress &&
            backendPaymentEnabled &&
            paymentAvailability.localWechatPayEnabled &&
            paymentAvailability.appIdConfigured &&
            paymentAvailability.wechatInstalled &&
            !isPurchaseInProgress
        val miniProgramDisabledReason = miniProgramPurchaseDisabledReason(
            authenticated = authenticated,
            isLoading = isLoading,
            isLoginInProgress = isLoginInProgress,
            isLogoutInProgress = isLogoutInProgress,
            isPurchaseInProgress = isPurchaseInProgress,
            serverMiniProgramPurchaseEnabled = serverMiniProgramPurchaseEnabled,
            miniProgramPurchaseAvailability = miniProgramPurchaseAvailability,
        )
        // This is the only gate that needs a fourth local flag, miniProgramIdConfigured. It also
        // requires the launch itself not to be running.
        val canStartMiniProgramLaunch = authenticated &&
            !isLoading &&
            !isLoginInProgress &&
            !isLogoutInProgress &&
            !isPurchaseInProgress &&
            !isMiniProgramLaunchInProgress &&
            serverMiniProgramPurchaseEnabled &&
            miniProgramPurchaseAvailability.localLaunchEnabled &&
            miniProgramPurchaseAvailability.appIdConfigured &&
            miniProgramPurchaseAvailability.miniProgramIdConfigured &&
            miniProgramPurchaseAvailability.wechatInstalled
        // The total is the package price times the clamped quantity. For example, 990 cents × 3 =
        // 2970 cents, which formats as "29.7".
        val totalPrice = formatPriceFromCents(packageAmountCents * normalizedQuantity)
        // Availability objects are flattened into separate fields here. paymentAvailabilityFrom,
        // loginAvailabilityFrom and miniProgramAvailabilityFrom rebuild them from exactly these
        // fields, so both lists must stay in step.
        return copy(
            isLoginInProgress = isLoginInProgress,
            loginStatusText = loginStatusText,
            loginDisabledReason = loginDisabledReason,
            loginCanStart = canStartLogin,
            serverWechatMobileLoginEnabled = serverWechatMobileLoginEnabled,
            localWechatLoginEnabled = loginAvailability.localWechatLoginEnabled,
            wechatLoginAppIdConfigured = loginAvailability.appIdConfigured,
            wechatLoginInstalled = loginAvailability.wechatInstalled,
            loginButtonText = loginButtonText(
                canStartLogin = canStartLogin,
                isLoginInProgress = isLoginInProgress,
                loginStatusText = loginStatusText,
                disabledReason = loginDisabledReason,
            ),
            purchaseQuantity = normalizedQuantity,
            purchaseTotalPrice = totalPrice,
            purchaseCanStart = canStartPurchase,
            backendPaymentEnabled = backendPaymentEnabled,
            localWechatPayEnabled = paymentAvailability.localWechatPayEnabled,
            wechatAppIdConfigured = paymentAvailability.appIdConfigured,
            wechatInstalled = paymentAvailability.wechatInstalled,
            isPurchaseInProgress = isPurchaseInProgress,
            purchaseStatusText = purchaseStatusText,
            purchaseButtonText = purchaseButtonText(
                canStartPurchase = canStartPurchase,
                isPurchaseInProgress = isPurchaseInProgress,
                purchaseStatusText = purchaseStatusText,
                disabledReason = disabledReason,
                totalPrice = totalPrice,
            ),
            purchaseDisabledReason = disabledReason,
            serverMiniProgramPurchaseEnabled = serverMiniProgramPurchaseEnabled,
            localMiniProgramLaunchEnabled = miniProgramPurchaseAvailability.localLaunchEnabled,
            miniProgramLaunchAppIdConfigured = miniProgramPurchaseAvailability.appIdConfigured,
            miniProgramIdConfigured = miniProgramPurchaseAvailability.miniProgramIdConfigured,
            miniProgramLaunchWechatInstalled = miniProgramPurchaseAvailability.wechatInstalled,
            miniProgramPurchaseCanStart = canStartMiniProgramLaunch,
            isMiniProgramLaunchInProgress = isMiniProgramLaunchInProgress,
            miniProgramLaunchStatusText = miniProgramLaunchStatusText,
            miniProgramPurchaseButtonText = miniProgramPurchaseButtonText(
                isMiniProgramLaunchInProgress = isMiniProgramLaunchInProgress,
                miniProgramLaunchStatusText = miniProgramLaunchStatusText,
            ),
            miniProgramPurchaseDisabledReason = miniProgramDisabledReason,
        )
    }

    /**
     * The order sets the priority: transient progress states first, then auth, then configuration,
     * then installation. The else text is returned when every check passes, so the reason is never
     * null, even when purchase can start. For example, a signed-in user with local pay off and the
     * backend switch off gets APP 支付暂未配置, because the local check comes before the backend flag.
     */
    private fun purchaseDisabledReason(
        authenticated: Boolean,
        isLoading: Boolean,
        isLoginInProgress: Boolean,
        isLogoutInProgress: Boolean,
        isMiniProgramLaunchInProgress: Boolean,
        backendPaymentEnabled: Boolean,
        paymentAvailability: PaymentAvailability,
    ): String =
        when {
            isLogoutInProgress -> "退出中"
            isLoading -> "账号状态刷新中"
            isLoginInProgress -> "微信登录中"
            isMiniProgramLaunchInProgress -> "小程序跳转中"
            !authenticated -> "登录后购买"
            !paymentAvailability.localWechatPayEnabled || !paymentAvailability.appIdConfigured -> "APP 支付暂未配置"
            !backendPaymentEnabled -> "分钟包购买暂未开放"
            !paymentAvailability.wechatInstalled -> "未检测到可用微信，请安装或升级微信"
            else -> "将通过微信支付购买分钟包。"
        }

    /**
     * The server switch and three local configuration flags collapse into one 小程序购买暂未开放 text,
     * unlike the payment chain, which separates local from backend. The launch's own in-progress
     * flag is not checked here.
     */
    private fun miniProgramPurchaseDisabledReason(
        authenticated: Boolean,
        isLoading: Boolean,
        isLoginInProgress: Boolean,
        isLogoutInProgress: Boolean,
        isPurchaseInProgress: Boolean,
        serverMiniProgramPurchaseEnabled: Boolean,
        miniProgramPurchaseAvailability: MiniProgramPurchaseAvailability,
    ): String =
        when {
            isLogoutInProgress -> "退出中"
            isLoading -> "账号状态刷新中"
            isLoginInProgress -> "微信登录中"
            isPurchaseInProgress -> "支付处理中"
            !authenticated -> "登录后购买"
            !serverMiniProgramPurchaseEnabled ||
                !miniProgramPurchaseAvailability.localLaunchEnabled ||
                !miniProgramPurchaseAvailability.appIdConfigured ||
                !miniProgramPurchaseAvailability.miniProgramIdConfigured -> "小程序购买暂未开放"
            !miniProgramPurchaseAvailability.wechatInstalled -> "未检测到可用微信，请安装或升级微信"
            else -> "将跳转微信小程序完成购买。"
        }

    /**
     * Depends only on launch progress. Outside a launch the label stays 去微信小程序购买 even when
     * miniProgramPurchaseCanStart is false, so the disabled state lives in the canStart flag and
     * the separate reason field.
     */
    private fun miniProgramPurchaseButtonText(
        isMiniProgramLaunchInProgress: Boolean,
        miniProgramLaunchStatusText: String?,
    ): String =
        if (isMiniProgramLaunchInProgress) {
            miniProgramLaunchStatusText ?: "正在打开微信小程序"
        } else {
            "去微信小程序购买"
        }

    /**
     * authenticated is checked first, so a signed-in user always gets 已登录, even during logout or a
     * refresh. Login in progress is not a case here; loginButtonText handles it.
     */
    private fun loginDisabledReason(
        authenticated: Boolean,
        isLoading: Boolean,
        isLogoutInProgress: Boolean,
        isPurchaseInProgress: Boolean,
        isMiniProgramLaunchInProgress: Boolean,
        serverWechatMobileLoginEnabled: Boolean,
        loginAvailability: WechatLoginAvailability,
    ): String =
        when {
            authenticated -> "已登录"
            isLogoutInProgress -> "退出中"
            isLoading -> "账号状态刷新中"
            isPurchaseInProgress -> "支付处理中"
            isMiniProgramLaunchInProgress -> "小程序跳转中"
            !serverWechatMobileLoginEnabled ||
                !loginAvailability.localWechatLoginEnabled ||
                !loginAvailability.appIdConfigured -> "微信登录暂未开放"
            !loginAvailability.wechatInstalled -> "未检测到可用微信，请安装或升级微信"
            else -> "将通过微信登录"
        }

    /**
     * In-progress wins over everything, then the ready label, and otherwise the disabled reason.
     * For example, a guest without WeChat installed sees 未检测到可用微信，请安装或升级微信 on the button itself.
     */
    private fun loginButtonText(
        canStartLogin: Boolean,
        isLoginInProgress: Boolean,
        loginStatusText: String?,
        disabledReason: String,
    ): String =
        when {
            isLoginInProgress -> loginStatusText ?: "微信登录中"
            canStartLogin -> "微信登录"
            else -> disabledReason
        }

    /**
     * The ready label embeds the formatted total. For example, two 990-cent packages give 微信支付 ·
     * ¥19.8.
     */
    private fun purchaseButtonText(
        canStartPurchase: Boolean,
        isPurchaseInProgress: Boolean,
        purchaseStatusText: String?,
        disabledReason: String,
        totalPrice: String,
    ): String =
        when {
            isPurchaseInProgress -> purchaseStatusText ?: "处理中"
            canStartPurchase -> "微信支付 · ¥$totalPrice"
            else -> disabledReason
        }

    /**
     * Rebuilds payment availability from the three flattened fields that applyInteractiveState
     * wrote, so a with* rebuild passes the same availability the state was built with.
     */
    private fun paymentAvailabilityFrom(state: MineUiState): PaymentAvailability =
        PaymentAvailability(
            localWechatPayEnabled = state.localWechatPayEnabled,
            appIdConfigured = state.wechatAppIdConfigured,
            wechatInstalled = state.wechatInstalled,
        )

    /**
     * Login availability is stored under separate field names from payment availability, so the
     * two can differ even though both track WeChat install state.
     */
    private fun loginAvailabilityFrom(state: MineUiState): WechatLoginAvailability =
        WechatLoginAvailability(
            localWechatLoginEnabled = state.localWechatLoginEnabled,
            appIdConfigured = state.wechatLoginAppIdConfigured,
            wechatInstalled = state.wechatLoginInstalled,
        )

    /**
     * Mini-program availability has its own four fields, including its own WeChat-installed copy.
     */
    private fun miniProgramAvailabilityFrom(state: MineUiState): MiniProgramPurchaseAvailability =
        MiniProgramPurchaseAvailability(
            localLaunchEnabled = state.localMiniProgramLaunchEnabled,
            appIdConfigured = state.miniProgramLaunchAppIdConfigured,
            miniProgramIdConfigured = state.miniProgramIdConfigured,
            wechatInstalled = state.miniProgramLaunchWechatInstalled,
        )

    /**
     * Guests get three fixed rows: daily limit, used jobs and remaining jobs, each clamped at
     * zero. Signed-in users get daily free and used minutes, plus two paid rows when either paid
     * value reaches a whole minute. A used row shows a minus sign and Debit tone only when its
     * count is above zero; otherwise it shows 0 with Neutral.
     */
    private fun AuthQuotaStatusDto.friendlyQuotaLedger(authenticated: Boolean): List<MineLedgerItemUi> {
        if (!authenticated) {
            val guestDailyLimit = guestDailyLimit.coerceAtLeast(0)
            val guestUsedJobs = guestUsedJobs.coerceAtLeast(0)
            val guestRemainingJobs = guestRemainingJobs.coerceAtLeast(0)
            return listOf(
                MineLedgerItemUi(
                    id = "guest-daily",
                    title = "游客每日额度",
                    timeLabel = "今日可用",
                    amountText = "+${guestDailyLimit} 次",
                    tone = MineLedgerTone.Credit,
                ),
                MineLedgerItemUi(
                    id = "guest-used",
                    title = "今日已使用",
                    timeLabel = "成功任务累计",
                    amountText = if (guestUsedJobs > 0) "-${guestUsedJobs} 次" else "0 次",
                    tone = if (guestUsedJobs > 0) MineLedgerTone.Debit else MineLedgerTone.Neutral,
                ),
                MineLedgerItemUi(
                    id = "guest-remaining",
                    title = "游客剩余",
                    timeLabel = "还可提交",
                    amountText = "${guestRemainingJobs} 次",
                    tone = if (guestRemainingJobs > 0) MineLedgerTone.Credit else MineLedgerTone.Neutral,
                ),
            )
        }

        // All four values go through toMinuteCount. A paid balance of 30 seconds and 0 spent
        // counts as 0 minutes, so the paid rows stay hidden.
        val freeDailyMinutes = freeDailySeconds.toMinuteCount()
        val usedMinutes = usedSeconds.toMinuteCount()
        val paidBalanceMinutes = paidBalanceSeconds.toMinuteCount()
        val paidUsedMinutes = paidUsedSeconds.toMinuteCount()
        return buildList {
            add(
                MineLedgerItemUi(
                    id = "daily-free",
                    title = "每日登录赠送",
                    timeLabel = "今日额度",
                    amountText = "+${freeDailyMinutes} 分钟",
                    tone = MineLedgerTone.Credit,
                ),
            )
            add(
                MineLedgerItemUi(
                    id = "daily-used",
                    title = "今日已使用",
                    timeLabel = "成功任务累计",
                    amountText = if (usedMinutes > 0) "-${usedMinutes} 分钟" else "0 分钟",
                    tone = if (usedMinutes > 0) MineLedgerTone.Debit else MineLedgerTone.Neutral,
                ),
            )
            // Paid package rows only appear once minutes were bought or spent
            if (paidBalanceMinutes > 0 || paidUsedMinutes > 0) {
                add(
                    MineLedgerItemUi(
                        id = "paid-balance",
                        title = "分钟包余额",
                        timeLabel = "购买分钟",
                        amountText = "${paidBalanceMinutes} 分钟",
                        tone = if (paidBalanceMinutes > 0) MineLedgerTone.Credit else MineLedgerTone.Neutral,
                    ),
                )
                add(
                    MineLedgerItemUi(
                        id = "paid-used",
                        title = "分钟包已用",
                        timeLabel = "成功任务扣除",
                        amountText = if (paidUsedMinutes > 0) "-${paidUsedMinutes} 分钟" else "0 分钟",
                        tone = if (paidUsedMinutes > 0) MineLedgerTone.Debit else MineLedgerTone.Neutral,
                    ),
                )
            }
        }
    }

    /**
     * Truncates toward zero: 150.0 seconds gives 2 and 59.9 gives 0. NaN, infinities and
     * non-positive values all map to 0, so every caller gets a non-negative count.
     */
    private fun Double.toMinuteCount(): Int =
        if (this.isFinite() && this > 0) ((this / 60.0).toInt()) else 0

    /**
     * Any non-positive server value falls back to the defaults: 100 minutes, 990 cents and max
     * quantity 20. For example, amount 0 and max -1 give 990 cents, price "9.9" and max 20.
     */
    private fun purchaseSummary(
        packageMinutes: Int,
        packageAmountCents: Int,
        maxQuantity: Int,
    ): PurchaseSummary {
        val normalizedMinutes = packageMinutes.positiveOr(100)
        val normalizedAmountCents = packageAmountCents.positiveOr(990)
        val normalizedMax = maxQuantity.positiveOr(20)
        return PurchaseSummary(
            packageMinutes = normalizedMinutes,
            packageAmountCents = normalizedAmountCents,
            packagePrice = formatPriceFromCents(normalizedAmountCents),
            maxQuantity = normalizedMax,
        )
    }

    /**
     * Formats with two decimals in Locale.US so the separator is a dot, then strips trailing zeros
     * and a bare dot. For example, 990 gives "9.90" then "9.9", and 1000 gives "10.00", then
     * "10.", then "10". Non-positive cents fall back to 990, the same default purchaseSummary
     * uses.
     */
    private fun formatPriceFromCents(cents: Int): String {
        val amount = cents.positiveOr(990).toDouble() / 100.0
        return String.format(Locale.US, "%.2f", amount)
            .trimEnd('0')
            .trimEnd('.')
    }

    /**
     * Zero is treated like a negative value, so both select the fallback.
     */
    private fun Int.positiveOr(fallback: Int): Int =
        if (this > 0) this else fallback

    /**
     * Holds values that are already normalized; packagePrice is the formatted form of
     * packageAmountCents.
     */
    private data class PurchaseSummary(
        val packageMinutes: Int,
        val packageAmountCents: Int,
        val packagePrice: String,
        val maxQuantity: Int,
    )
}
