/*
 * Drives the "Mine" tab by rewriting HomeRuntime's _uiState. MineController only forwards each
 * call to a HomeRuntime extension defined below. The account operations (refresh, logout, quantity
 * change) first check busy flags in the current state and return early if any is set. Refresh and
 * logout then set a progress flag and run their repository calls in viewModelScope. Each takes an
 * id from nextMineRequestId, and a result is written only if its id is still the latest, so older
 * responses are dropped. Status results go through withMineBoundary, which wipes job history when
 * the account identity scope changes.
 */
package com.zenlelix.mobile.ui.mine

import com.zenlelix.mobile.data.payment.WechatMiniProgramLaunchResult
import com.zenlelix.mobile.ui.home.AccountIdentityBoundary
import com.zenlelix.mobile.ui.home.AccountIdentityScope
import com.zenlelix.mobile.ui.home.HomeRuntime
import com.zenlelix.mobile.ui.home.HomeUiState
import com.zenlelix.mobile.ui.home.MinePresentation
import com.zenlelix.mobile.ui.workspace.analyticsErrorBucket
import com.zenlelix.mobile.ui.workspace.track
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class MineController(private val runtime: HomeRuntime) {
    /**
     * Subscribes to WeChat login and payment responses before refreshing the account and then
     * restoring a saved payment intent.
     */
    fun start() {
        runtime.observeWechatLoginResponses()
        runtime.observePaymentResponses()
        runtime.refreshMine()
        runtime.restorePaymentIntent()
    }

    fun refresh() {
        runtime.refreshMine()
    }

    fun logout() {
        runtime.logoutMine()
    }

    fun selectPurchaseQuantity(quantity: Int) {
        // The runtime receiver selects the extension function of the same name, not this member.
        runtime.selectPurchaseQuantity(quantity)
    }

    fun launchMiniProgramPurchase() {
        runtime.launchPurchaseMiniProgram()
    }

    fun onAppResumed() {
        runtime.onAppResumed()
    }

    fun startWechatLogin() {
        runtime.startWechatLogin()
    }

    fun startMinutePackagePurchase() {
        runtime.startMinutePackagePurchase()
    }

    fun restorePaymentIntent() {
        runtime.restorePaymentIntent()
    }
}

/**
 * 刷新「我的」Tab 的账号状态；只有最新一次请求的结果会写回 _uiState。
 */
internal fun HomeRuntime.refreshMine() {
    val state = _uiState.value
    // The mini-program launch flag is not among these guards, so a refresh can still run while a
    // launch is pending, as onAppResumed relies on.
    if (state.mine.isLoading || state.mine.isLoginInProgress || state.mine.isLogoutInProgress || state.mine.isPurchaseInProgress) return
    // Any later refresh or logout bumps the sequence. For example, if this call gets id 3 and a
    // logout then gets id 4, this response sees 4 != 3 and is discarded.
    val requestId = nextMineRequestId()
    // Setting isLoading before the coroutine starts makes a second call stop at the guard above.
    _uiState.update { current ->
        current.copy(mine = MinePresentation.withAccountProgress(current.mine, isLoading = true, errorMessage = null))
    }
    viewModelScope.launch {
        runCatching { authRepository.loadStatus() }
            .onSuccess { status ->
                if (!isCurrentMineRequest(requestId)) return@onSuccess
                // Rebuilds the mine state from the loaded status while carrying over the purchase
                // quantity and the purchase and mini-program progress fields from the current
                // state, so a refresh does not reset an in-flight purchase.
                _uiState.update { current ->
                    current.withMineBoundary(
                        MinePresentation.fromStatus(
                            status = status,
                            loginAvailability = wechatLoginRepository.availability(),
                            paymentAvailability = paymentRepository.availability(),
                            miniProgramPurchaseAvailability = miniProgramPurchaseRepository.availability(),
                            purchaseQuantity = current.mine.purchaseQuantity,
                            isPurchaseInProgress = current.mine.isPurchaseInProgress,
                            purchaseStatusText = current.mine.purchaseStatusText,
                            isMiniProgramLaunchInProgress = current.mine.isMiniProgramLaunchInProgress,
                            miniProgramLaunchStatusText = current.mine.miniProgramLaunchStatusText,
                        ),
                    )
                }
            }
            .onFailure { error ->
                if (!isCurrentMineRequest(requestId)) return@onFailure
                // Keeps the existing account data and only ends loading, using error.message or a
                // default text when the message is null.
                _uiState.update { current ->
                    current.copy(
                        mine = MinePresentation.withAccountProgress(
                            current.mine,
                            isLoading = false,
                            errorMessage = error.message ?: "账号状态刷新失败，请稍后重试。",
                        ),
                    )
                }
            }
    }
}

/**
 * 退出登录，成功后重新加载账号状态。
 */
internal fun HomeRuntime.logoutMine() {
    val state = _uiState.value
    // Unlike refreshMine, this guard also blocks while a mini-program launch is in progress.
    if (state.mine.isLogoutInProgress || state.mine.isLoading || state.mine.isLoginInProgress || state.mine.isPurchaseInProgress || state.mine.isMiniProgramLaunchInProgress) return
    track("mine_logout_start")
    // The id is taken before the logout request, so a refresh started afterwards makes this
    // logout's status write stale.
    val requestId = nextMineRequestId()
    _uiState.update { current ->
        current.copy(mine = MinePresentation.withAccountProgress(current.mine, isLogoutInProgress = true, errorMessage = null))
    }
    viewModelScope.launch {
        runCatching { authRepository.logout() }
            .onSuccess {
                // Analytics fire before the staleness check, so a success is recorded even when
                // its status result is later dropped.
                track("mine_logout_result", "result" to "success")
                // After a logout succeeds, the status is reloaded in the same coroutine; both
                // outcomes below still show the logout notice.
                runCatching { authRepository.loadStatus() }
                    .onSuccess { status ->
                        if (!isCurrentMineRequest(requestId)) return@onSuccess
                        // Unlike refreshMine, no purchase quantity or progress fields are passed
                        // from the current state here.
                        _uiState.update { current ->
                            current.withMineBoundary(
                                nextMine = MinePresentation.fromStatus(
                                    status = status,
                                    loginAvailability = wechatLoginRepository.availability(),
                                    paymentAvailability = paymentRepository.availability(),
                                    miniProgramPurchaseAvailability = miniProgramPurchaseRepository.availability(),
                                ),
                            ).copy(
                                noticeMessage = "已退出",
                            )
                        }
                    }
                    .onFailure { error ->
                        if (!isCurrentMineRequest(requestId)) return@onFailure
                        // When reloading fails, a fallback state carrying the error is built
                        // instead. Whether history is cleared then depends on the fallback's
                        // identity scope.
                        _uiState.update { current ->
                            current.withMineBoundary(
                                MinePresentation.fallback(
                                    errorMessage = error.message ?: "已退出，但账号状态刷新失败，请稍后刷新。",
                                    loginAvailability = wechatLoginRepository.availability(),
                                    paymentAvailability = paymentRepository.availability(),
                                    miniProgramPurchaseAvailability = miniProgramPurchaseRepository.availability(),
                                ),
                            ).copy(
                                noticeMessage = "已退出",
                            )
                        }
                    }
            }
            .onFailure { error ->
                track(
                    "mine_logout_result",
                    "result" to "failure",
                    "error_bucket" to error.analyticsErrorBucket(),
                )
                // Failure is tracked before this check, so analytics record it even for a stale
                // request.
                if (!isCurrentMineRequest(requestId)) return@onFailure
                // Ends logout progress and shows the error while keeping the current account data.
                _uiState.update { current ->
                    current.copy(
                        mine = MinePresentation.withAccountProgress(
                            current.mine,
                            isLogoutInProgress = false,
                            errorMessage = error.message ?: "退出失败，请稍后重试。",
                        ),
                    )
                }
            }
    }
}

/** 我的页 — 选择套餐商品数量. */
internal fun HomeRuntime.selectPurchaseQuantity(quantity: Int) {
    val state = _uiState.value.mine
    // The quantity is passed on unchanged, and no change is made while any account or launch
    // operation is busy.
    if (state.isPurchaseInProgress || state.isLoading || state.isLoginInProgress || state.isLogoutInProgress || state.isMiniProgramLaunchInProgress) return
    _uiState.update { current ->
        current.copy(mine = MinePresentation.withPurchaseQuantity(current.mine, quantity))
    }
}

/**
 * Opens the purchase mini-program; a failed launch clears the progress and shows the failure message.
 */
internal fun HomeRuntime.launchPurchaseMiniProgram() {
    // When this returns false, the state was either left as it was or given the disabled reason as
    // status text.
    if (!markMiniProgramLaunchBusy()) return
    // The launch is requested synchronously on the calling thread.
    val result = miniProgramPurchaseRepository.launchPurchase()
    when (result) {
        // On success the in-progress flag stays set; onAppResumed clears it when the user returns.
        WechatMiniProgramLaunchResult.Launched -> Unit
        is WechatMiniProgramLaunchResult.Failed -> _uiState.update { current ->
            current.copy(
                mine = MinePresentation.withMiniProgramLaunchProgress(
                    current.mine,
                    inProgress = false,
                    statusText = result.message,
                ),
            )
        }
    }
}

/** Atomically marks a mini-program launch as started; returns false when a launch cannot start. */
internal fun HomeRuntime.markMiniProgramLaunchBusy(): Boolean {
    // Retries whenever compareAndSet loses to a concurrent state change, so the decision is always
    // made against the latest snapshot.
    while (true) {
        val current = _uiState.value
        val mine = current.mine
        // A launch already in progress is rejected without touching the state.
        if (mine.isMiniProgramLaunchInProgress) return false
        // When blocked, the disabled reason is written as the status text through the same
        // compare-and-set, then false is returned.
        if (mine.isLoading || mine.isLoginInProgress || mine.isLogoutInProgress || mine.isPurchaseInProgress || !mine.miniProgramPurchaseCanStart) {
            val failed = current.copy(
                mine = mine.copy(
                    miniProgramLaunchStatusText = mine.miniProgramPurchaseDisabledReason,
                ),
            )
            if (_uiState.compareAndSet(current, failed)) return false
            continue
        }
        // Clears any earlier status text, marks the launch in progress with an opening message and
        // clears the notice.
        val started = current.copy(
            mine = MinePresentation.withMiniProgramLaunchProgress(
                mine.copy(miniProgramLaunchStatusText = null),
                inProgress = true,
                statusText = "正在打开微信小程序",
            ),
            noticeMessage = null,
        )
        // Only a successful swap claims the launch, so two racing callers cannot both get true.
        if (_uiState.compareAndSet(current, started)) return true
    }
}

/** Clears a pending mini-program launch on return to the app and refreshes the account status. */
internal fun HomeRuntime.onAppResumed() {
    // A pending launch is closed with no status text; refreshMine runs afterwards whether or not
    // one was pending.
    if (_uiState.value.mine.isMiniProgramLaunchInProgress) {
        _uiState.update { current ->
            current.copy(
                mine = MinePresentation.withMiniProgramLaunchProgress(
                    current.mine,
                    inProgress = false,
                    statusText = null,
                ),
            )
        }
    }
    refreshMine()
}

/**
 * Uses the mine's identity scope while the history scope is still Unknown, and otherwise keeps the
 * history scope.
 */
internal fun HomeUiState.currentHistoryScope(): AccountIdentityScope =
    if (historyIdentityScope == AccountIdentityScope.Unknown) mine.identityScope else historyIdentityScope

/** Applies the new mine state and clears history when the account identity changes. */
internal fun HomeUiState.withMineBoundary(nextMine: MineUiState): HomeUiState {
    val nextScope = nextMine.identityScope
    // In both branches historyIdentityScope moves to the new scope; recent and history jobs are
    // emptied only when AccountIdentityBoundary says to reset.
    if (!AccountIdentityBoundary.shouldResetHistory(historyIdentityScope, nextScope)) {
        return copy(mine = nextMine, historyIdentityScope = nextScope)
    }
    return copy(
        mine = nextMine,
        historyIdentityScope = nextScope,
        recentJobs = emptyList(),
        historyJobs = emptyList(),
    )
}

/**
 * Increments before returning, so each call yields a value one higher than the last; the counter
 * is not synchronized.
 */
internal fun HomeRuntime.nextMineRequestId(): Long {
    mineRequestSequence += 1
    return mineRequestSequence
}

/**
 * True only for the most recently issued id, which is how stale refresh and logout results are
 * recognised.
 */
internal fun HomeRuntime.isCurrentMineRequest(requestId: Long): Boolean = requestId == mineRequestSequence
