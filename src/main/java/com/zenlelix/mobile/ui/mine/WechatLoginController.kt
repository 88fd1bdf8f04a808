/*
 * Runs the WeChat login flow for the Mine screen on top of HomeRuntime's UI state.
 * startWechatLogin claims the login slot through markLoginStartBusy, stores a state and nonce
 * record in currentJobStore, then launches WeChat. Replies arrive through
 * observeWechatLoginResponses and go to handleWechatLoginResponse, which sends success cases to
 * handleWechatLoginSuccess. The stored record links a launch to its reply: it is cleared when a
 * launch or reply is rejected, and consumed before the code is exchanged and the account status is
 * reloaded. wechatLoginFailureMessage turns exchange errors into text for the user.
 */
package com.zenlelix.mobile.ui.mine

import com.zenlelix.mobile.data.auth.WechatAuthLaunchResult
import com.zenlelix.mobile.data.auth.WechatAuthResponse
import com.zenlelix.mobile.data.auth.WechatLoginUnavailableException
import com.zenlelix.mobile.data.net.ApiException
import com.zenlelix.mobile.data.store.WechatLoginStateRecord
import com.zenlelix.mobile.ui.home.HomeRuntime
import com.zenlelix.mobile.ui.home.MinePresentation
import com.zenlelix.mobile.ui.home.MinePresentation.withLoginProgress

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * The record is stored before the launch so that a reply can find its pending state. If storing or
 * launching throws, onFailure clears that state and turns off the progress flag that
 * markLoginStartBusy set.
 */
internal fun HomeRuntime.startWechatLogin() {
    if (!markLoginStartBusy()) return
    viewModelScope.launch {
        val requestState = wechatLoginRepository.newRequestState()
        runCatching {
            currentJobStore.setWechatLoginState(
                WechatLoginStateRecord(
                    state = requestState.state,
                    clientNonce = requestState.clientNonce,
                    createdAtMillis = System.currentTimeMillis(),
                )
            )
            wechatLoginRepository.launchWechatLogin(requestState.state)
        }.onSuccess { launchResult ->
            when (launchResult) {
                // Launched leaves progress on and only changes the label, so progress stays until
                // a reply is handled.
                WechatAuthLaunchResult.Launched -> _uiState.update { state ->
                    state.copy(
                        mine = withLoginProgress(state.mine, true, "等待微信授权"),
                    )
                }
                is WechatAuthLaunchResult.Failed -> {
                    // A Failed launch will get no reply to wait for, so the stored state is
                    // removed and progress is turned off with the failure message shown.
                    currentJobStore.clearWechatLoginState(requestState.state)
                    _uiState.update { state ->
                        state.copy(
                            mine = withLoginProgress(state.mine.copy(errorMessage = launchResult.message), false, null),
                        )
                    }
                }
            }
        }.onFailure { error ->
            currentJobStore.clearWechatLoginState(requestState.state)
            // This fallback text is used only when the thrown error has no message.
            val message = error.message ?: "微信登录请求失败，请稍后重试。"
            _uiState.update { state ->
                state.copy(
                    mine = withLoginProgress(state.mine.copy(errorMessage = message), false, null),
                )
            }
        }
    }
}

// Atomically claims the login slot; returns false when another action is running or login is disabled.
internal fun HomeRuntime.markLoginStartBusy(): Boolean {
    // Compare-and-set loop: it reads a snapshot, decides, and retries only if another writer
    // changed _uiState in between, so two taps at once cannot both get true.
    while (true) {
        val current = _uiState.value
        val mine = current.mine
        // Any other Mine action in flight makes this return false without changing state.
        if (mine.isLoginInProgress || mine.isLoading || mine.isLogoutInProgress || mine.isPurchaseInProgress || mine.isMiniProgramLaunchInProgress) {
            return false
        }
        // The disabled reason is published as the error. A lost compareAndSet race loops back to
        // check the newer state again.
        if (!mine.loginCanStart) {
            val updated = current.copy(
                mine = mine
                    .copy(errorMessage = mine.loginDisabledReason),
            )
            if (_uiState.compareAndSet(current, updated)) return false
            continue
        }
        val updated = current.copy(
            mine = withLoginProgress(mine.copy(errorMessage = null), true, "准备微信登录"),
            noticeMessage = null,
        )
        // Turns progress on and clears the old error and notice in one atomic write.
        if (_uiState.compareAndSet(current, updated)) return true
    }
}

/**
 * Each response is passed to handleWechatLoginResponse, which starts its own coroutine, so the
 * handling of several responses can overlap.
 */
internal fun HomeRuntime.observeWechatLoginResponses() {
    viewModelScope.launch {
        wechatLoginRepository.responses.collect { response ->
            handleWechatLoginResponse(response)
        }
    }
}

internal fun HomeRuntime.handleWechatLoginResponse(response: WechatAuthResponse) {
    viewModelScope.launch {
        // Reads only the current stored record. Without one, no login is pending, so the response
        // is acknowledged and otherwise ignored.
        val record = currentJobStore.wechatLoginState.first()
        if (record == null) {
            wechatLoginRepository.acknowledgeAuthResponse(response)
            return@launch
        }
        // errCode -2 is handled as a cancellation and shown as a notice, not an error. 0 means
        // success, and any other code shows a generic message that the login did not complete.
        when (response.errCode) {
            -2 -> {
                currentJobStore.clearWechatLoginState(record.state)
                _uiState.update { state ->
                    state.copy(
                        mine = withLoginProgress(state.mine.copy(errorMessage = null), false, null),
                        noticeMessage = "微信登录已取消。",
                    )
                }
            }
            // Suspends until success handling ends, so the acknowledgement below comes after the
            // exchange and the status reload.
            0 -> handleWechatLoginSuccess(response, record)
            else -> {
                currentJobStore.clearWechatLoginState(record.state)
                _uiState.update { state ->
                    state.copy(
                        mine = withLoginProgress(state.mine.copy(
                            errorMessage = "微信登录没有完成，请稍后重试。",
                        ), false, null),
                    )
                }
            }
        }
        // Reached on every branch that found a record, after the response has been processed.
        wechatLoginRepository.acknowledgeAuthResponse(response)
    }
}

internal suspend fun HomeRuntime.handleWechatLoginSuccess(
    response: WechatAuthResponse,
    pendingState: WechatLoginStateRecord,
) {
    // A null state or code becomes an empty string, so a missing code falls into the blank check
    // below.
    val responseState = response.state.orEmpty()
    val code = response.code.orEmpty()
    // A state mismatch means the reply does not belong to the pending request. The record is
    // dropped and the user is asked to retry.
    if (responseState != pendingState.state) {
        currentJobStore.clearWechatLoginState(pendingState.state)
        _uiState.update { state ->
            state.copy(
                mine = withLoginProgress(state.mine.copy(
                    errorMessage = "微信登录状态已过期，请重试。",
                ), false, null),
            )
        }
        return
    }
    if (code.isBlank()) {
        currentJobStore.clearWechatLoginState(pendingState.state)
        _uiState.update { state ->
            state.copy(
                mine = withLoginProgress(state.mine.copy(
                    errorMessage = "微信授权没有返回登录凭证，请重试。",
                ), false, null),
            )
        }
        return
    }
    // Only a non-null result goes on, and its clientNonce is sent with the code. On null the
    // function returns without updating the UI.
    val consumedState = currentJobStore.consumeWechatLoginState(responseState) ?: return

    _uiState.update { state ->
        state.copy(mine = withLoginProgress(state.mine.copy(errorMessage = null), true, "确认微信登录"))
    }

    // If the exchange fails, progress is turned off and the message comes from
    // wechatLoginFailureMessage.
    runCatching {
        wechatLoginRepository.exchangeMobileCode(code, responseState, consumedState.clientNonce)
    }.onFailure { error ->
        _uiState.update { state ->
            state.copy(
                mine = withLoginProgress(state.mine.copy(errorMessage = wechatLoginFailureMessage(error)), false, null),
            )
        }
        return
    }

    // The exchange has already succeeded at this point. A failed status load therefore reports a
    // completed login whose account view needs refreshing, not a login failure.
    val status = runCatching { authRepository.loadStatus() }.getOrElse {
        _uiState.update { state ->
            state.copy(
                mine = withLoginProgress(state.mine.copy(
                    errorMessage = "微信登录已完成，账号状态刷新失败，请稍后刷新。",
                ), false, null),
            )
        }
        return
    }
    // Rebuilds Mine from the fresh status and current availabilities while keeping the user's
    // purchaseQuantity. The notice depends on status.authenticated.
    _uiState.update { state ->
        state.withMineBoundary(
            MinePresentation.fromStatus(
                status = status,
                loginAvailability = wechatLoginRepository.availability(),
                paymentAvailability = paymentRepository.availability(),
                miniProgramPurchaseAvailability = miniProgramPurchaseRepository.availability(),
                purchaseQuantity = state.mine.purchaseQuantity,
            ),
        ).copy(
            noticeMessage = if (status.authenticated) "已登录" else "微信登录已完成，请刷新账号状态。",
        )
    }
}

/**
 * Checks run from top to bottom, so status checks win over code checks. For example, an
 * ApiException with status 503 and code invalid_wechat_code gets the service-unavailable text.
 * Status 0 is treated as a network failure, and unmatched errors get the generic text.
 */
internal fun HomeRuntime.wechatLoginFailureMessage(error: Throwable): String {
    return when {
        error is WechatLoginUnavailableException -> "微信登录暂未开放。"
        error is ApiException && error.status == 0 -> "网络连接失败，请稍后重试。"
        error is ApiException && error.status == 404 -> "微信登录接口暂未开放，请稍后再试。"
        error is ApiException && error.status in 502..504 -> "服务暂时不可用，请稍后重试。"
        error is ApiException && error.code == "wechat_login_unavailable" -> "微信登录暂未开放。"
        error is ApiException && error.code == "auth_unavailable" -> "微信登录暂未开放。"
        error is ApiException && error.code == "invalid_oauth_state" -> "微信登录状态已过期，请重试。"
        error is ApiException && error.code == "invalid_wechat_code" -> "微信授权已过期，请重新登录。"
        error is ApiException && error.code == "wechat_oauth_failed" -> "微信登录没有完成，请稍后重试。"
        else -> "微信登录失败，请稍后重试。"
    }
}
