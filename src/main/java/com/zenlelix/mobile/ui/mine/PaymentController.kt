/*
 * Runs the purchase of minute packages paid through WeChat Pay, as extension functions on
 * HomeRuntime. A purchase first claims the busy state in _uiState with a compare-and-set loop. It
 * then reuses or creates a stored payment intent and its server order, and launches WeChat Pay.
 * The SDK response either ends the attempt or starts polling the order. Restoring reads a saved
 * intent and checks or polls its order. Order statuses from every lookup pass through
 * handlePaymentOrder. The shared fields pendingPaymentAttempt, paymentRestoreJob and
 * paymentPollJob keep these flows from overlapping.
 */
package com.zenlelix.mobile.ui.mine

import com.zenlelix.mobile.data.api.dto.AppMinuteOrderDto
import com.zenlelix.mobile.data.net.ApiException
import com.zenlelix.mobile.data.payment.WechatPayLaunchResult
import com.zenlelix.mobile.data.payment.WechatPayResponse
import com.zenlelix.mobile.data.store.PaymentIntentRecord
import com.zenlelix.mobile.ui.home.HomeRuntime
import com.zenlelix.mobile.ui.home.MinePresentation
import com.zenlelix.mobile.ui.home.PaymentAttempt

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun HomeRuntime.startMinutePackagePurchase() {
    // A null means another flow is busy or purchasing is disabled, so no coroutine is started and
    // the state stays as markPurchaseStartBusy left it.
    val quantity = markPurchaseStartBusy() ?: return
    viewModelScope.launch {
        runCatching {
            val intent = paymentIntentForQuantity(quantity)
            // If the stored intent already has an order number, that order is fetched instead of
            // creating a second one for the same intent.
            val order = intent.outTradeNo
                ?.takeIf(String::isNotBlank)
                ?.let { paymentRepository.getAppMinuteOrder(it) }
                ?: paymentRepository.createAppMinuteOrder(
                    quantity = quantity,
                    clientOrderId = intent.clientOrderId
                ).also {
                    // Saving outTradeNo into the intent is what lets restorePaymentIntent find
                    // this order later, because it returns early for intents without one.
                    currentJobStore.setPaymentIntent(intent.copy(outTradeNo = it.outTradeNo))
                }
            intent to order
        }.onSuccess { (intent, order) ->
            if (!handlePaymentOrder(order, intent.clientOrderId)) {
                // Reached only when the order is not already paid, failed or expired; otherwise
                // handlePaymentOrder has already updated the state and WeChat Pay is not launched.
                val attempt = PaymentAttempt(
                    outTradeNo = order.outTradeNo,
                    clientOrderId = intent.clientOrderId,
                    quantity = quantity
                )
                when (val launch = paymentRepository.launchWechatPay(order)) {
                    WechatPayLaunchResult.Launched -> {
                        // The attempt is recorded only after a successful launch, because
                        // handleWechatPaymentResponse ignores any response while
                        // pendingPaymentAttempt is null.
                        pendingPaymentAttempt = attempt
                        _uiState.update { state ->
                            state.copy(
                                mine = MinePresentation.withPurchaseProgress(
                                    state.mine,
                                    true,
                                    "等待微信支付"
                                )
                            )
                        }
                    }

                    is WechatPayLaunchResult.Failed -> {
                        // A failed launch only resets the progress. The stored intent is kept, so
                        // a retry with the same quantity reuses its order.
                        _uiState.update { state ->
                            state.copy(
                                mine = MinePresentation.withPurchaseProgress(
                                    state.mine.copy(errorMessage = launch.message),
                                    false,
                                    null
                                )
                            )
                        }
                    }
                }
            }
        }.onFailure { throwable ->
            _uiState.update { state ->
                state.copy(
                    mine = MinePresentation.withPurchaseProgress(
                        state.mine.copy(errorMessage = paymentFailureMessage(throwable)),
                        false,
                        null
                    )
                )
            }
        }
    }
}

/**
 * Returns the purchase quantity once this call has swapped in the busy state, or null when the
 * purchase cannot start. The loop retries whenever _uiState changed between reading and writing.
 */
internal fun HomeRuntime.markPurchaseStartBusy(): Int? {
    while (true) {
        val value = _uiState.value
        val current = value.mine
        val restoreActive = paymentRestoreJob?.isActive == true
        // While any other operation is running, it returns null and leaves the state untouched.
        if (
            restoreActive ||
            current.isPurchaseInProgress ||
            current.isLoading ||
            current.isLoginInProgress ||
            current.isLogoutInProgress ||
            current.isMiniProgramLaunchInProgress
        ) return null
        if (!current.purchaseCanStart) {
            val rejected = value.copy(
                mine = current.copy(errorMessage = current.purchaseDisabledReason)
            )
            // If the compare-and-set loses a race, the loop re-reads the state, because a
            // concurrent change may have made another flow busy.
            if (_uiState.compareAndSet(value, rejected)) return null
            continue
        }
        val updated = value.copy(
            mine = MinePresentation.withPurchaseProgress(
                current.copy(errorMessage = null),
                true,
                "创建订单中"
            ),
            noticeMessage = null
        )
        // The quantity comes from the same snapshot that was swapped in, so it matches the state
        // that was marked busy.
        if (_uiState.compareAndSet(value, updated)) return current.purchaseQuantity
    }
}

internal fun HomeRuntime.observePaymentResponses() {
    // Collects responses until viewModelScope is cancelled.
    viewModelScope.launch {
        paymentRepository.responses.collect { response -> handleWechatPaymentResponse(response) }
    }
}

internal fun HomeRuntime.restorePaymentIntent() {
    // Restoring is skipped while a restore or poll is running or a purchase is in progress, so it
    // cannot start a second flow for the same order.
    if (paymentRestoreJob?.isActive == true) return
    if (paymentPollJob?.isActive == true) return
    if (_uiState.value.mine.isPurchaseInProgress) return
    paymentRestoreJob = viewModelScope.launch {
        val intent = currentJobStore.paymentIntent.first() ?: return@launch
        // An intent without an order number was never sent to the server, so there is nothing to
        // check and the intent stays stored.
        val outTradeNo = intent.outTradeNo?.takeIf(String::isNotBlank) ?: return@launch
        val attempt = PaymentAttempt(
            outTradeNo = outTradeNo,
            clientOrderId = intent.clientOrderId,
            quantity = intent.quantity
        )
        // Setting the attempt lets a late WeChat response for the same order also be handled.
        pendingPaymentAttempt = attempt
        _uiState.update { state ->
            state.copy(
                mine = MinePresentation.withPurchaseProgress(
                    MinePresentation.withPurchaseQuantity(
                        state.mine.copy(errorMessage = null),
                        intent.quantity
                    ),
                    true,
                    "确认支付中"
                ),
                noticeMessage = null
            )
        }
        // A failed lookup clears the pending attempt but keeps the stored intent, so a later
        // restore can try again.
        val result = runCatching {
            paymentRepository.getAppMinuteOrder(outTradeNo)
        }
        result.onSuccess { order ->
            val handled = handlePaymentOrder(order, intent.clientOrderId)
            if (!handled) {
                _uiState.update { state ->
                    state.copy(
                        mine = MinePresentation.withPurchaseProgress(
                            state.mine,
                            true,
                            "等待支付结果"
                        )
                    )
                }
                // A known order that is not yet final is polled like a fresh payment.
                startPaymentOrderPolling(attempt)
            }
        }.onFailure { throwable ->
            pendingPaymentAttempt = null
            _uiState.update { state ->
                state.copy(
                    mine = MinePresentation.withPurchaseProgress(
                        state.mine.copy(errorMessage = paymentFailureMessage(throwable)),
                        false,
                        null
                    )
                )
            }
        }
    }.also { job ->
        job.invokeOnCompletion {
            // The field is cleared only if it still refers to this job, so a newer restore job is
            // never forgotten.
            if (paymentRestoreJob === job) {
                paymentRestoreJob = null
            }
        }
    }
}

internal fun HomeRuntime.handleWechatPaymentResponse(response: WechatPayResponse) {
    // Responses that arrive when no attempt is pending, such as duplicates after one was handled,
    // are dropped.
    val attempt = pendingPaymentAttempt ?: return
    when (response.errCode) {
        0 -> {
            _uiState.update { state ->
                state.copy(
                    mine = MinePresentation.withPurchaseProgress(state.mine, true, "确认支付中")
                )
            }
            // A success code from WeChat only starts polling. The purchase counts as paid only
            // when the server order reports "paid".
            startPaymentOrderPolling(attempt)
        }

        -2 -> {
            // A cancel keeps the stored intent. Buying the same quantity again therefore reuses
            // its clientOrderId and fetches the existing order at the top of
            // startMinutePackagePurchase.
            pendingPaymentAttempt = null
            _uiState.update { state ->
                state.copy(
                    mine = MinePresentation.withPurchaseProgress(
                        state.mine.copy(errorMessage = null),
                        false,
                        null
                    ),
                    noticeMessage = "支付已取消。"
                )
            }
        }

        else -> {
            pendingPaymentAttempt = null
            _uiState.update { state ->
                state.copy(
                    mine = MinePresentation.withPurchaseProgress(
                        state.mine.copy(errorMessage = "支付没有完成，请稍后重试。"),
                        false,
                        null
                    )
                )
            }
        }
    }
}

internal fun HomeRuntime.startPaymentOrderPolling(attempt: PaymentAttempt) {
    // Any earlier poll is cancelled first, so a single job is checking the order.
    paymentPollJob?.cancel()
    paymentPollJob = viewModelScope.launch {
        // Check the order once a second, giving up after the twelfth try.
        repeat(12) { index ->
            delay(1000)
            // A lookup error counts as not handled, so polling simply moves on to the next second.
            val handled = runCatching {
                paymentRepository.getAppMinuteOrder(attempt.outTradeNo)
            }.fold(
                onSuccess = { handlePaymentOrder(it, attempt.clientOrderId) },
                onFailure = { false }
            )
            if (handled) {
                paymentPollJob = null
                return@launch
            }
            // On the twelfth miss, about twelve seconds in, the busy state is released. The stored
            // intent remains, so restorePaymentIntent can pick the order up again later.
            if (index == 11) {
                pendingPaymentAttempt = null
                _uiState.update { state ->
                    state.copy(
                        mine = MinePresentation.withPurchaseProgress(state.mine, false, null),
                        noticeMessage = "支付结果确认中，请稍后刷新账号状态。"
                    )
                }
            }
        }
        paymentPollJob = null
    }
}

/**
 * Returns true when the order reached a final status and the state was updated. It returns false
 * for any other status, which callers treat as still pending.
 */
internal suspend fun HomeRuntime.handlePaymentOrder(
    order: AppMinuteOrderDto,
    clientOrderId: String
): Boolean {
    when (order.status) {
        "paid" -> {
            pendingPaymentAttempt = null
            currentJobStore.clearPaymentIntent(clientOrderId)
            // A failure to reload the account does not undo the purchase; the fallback branch
            // keeps the current view with an error and still shows the success notice.
            val account = runCatching { authRepository.loadStatus() }.getOrNull()
            _uiState.update { state ->
                state.withMineBoundary(
                    if (account != null) {
                        // The whole mine section is rebuilt from the fresh account status, which
                        // also resets the purchase quantity to 1.
                        MinePresentation.fromStatus(
                            status = account,
                            loginAvailability = wechatLoginRepository.availability(),
                            paymentAvailability = paymentRepository.availability(),
                            miniProgramPurchaseAvailability = miniProgramPurchaseRepository.availability(),
                            purchaseQuantity = 1
                        )
                    } else {
                        MinePresentation.withPurchaseProgress(
                            state.mine.copy(
                                errorMessage = "购买成功，账号余额刷新失败，请稍后手动刷新。"
                            ),
                            false,
                            null
                        )
                    }
                ).copy(noticeMessage = "购买成功，分钟包已到账。")
            }
            return true
        }

        "failed", "expired" -> {
            pendingPaymentAttempt = null
            // A failed or expired order drops the stored intent, so the next purchase creates a
            // new clientOrderId and a new order.
            currentJobStore.clearPaymentIntent(clientOrderId)
            _uiState.update { state ->
                state.copy(
                    mine = MinePresentation.withPurchaseProgress(
                        state.mine.copy(
                            errorMessage = if (order.status == "expired") {
                                "支付订单已过期，请重新购买。"
                            } else {
                                "支付订单未完成，请稍后重试。"
                            }
                        ),
                        false,
                        null
                    )
                )
            }
            return true
        }

        else -> return false
    }
}

internal suspend fun HomeRuntime.paymentIntentForQuantity(quantity: Int): PaymentIntentRecord {
    val existing = currentJobStore.paymentIntent.first()
    // A stored intent is reused only for the same quantity. For example, a stored intent for 2
    // with a new request for 3 gets a fresh clientOrderId and is saved as a new intent.
    if (existing != null && existing.quantity == quantity) return existing
    return PaymentIntentRecord(
        clientOrderId = paymentRepository.newClientOrderId(),
        quantity = quantity,
        createdAtMillis = System.currentTimeMillis()
    ).also { currentJobStore.setPaymentIntent(it) }
}

/**
 * The checks run in order, so a 404 status wins over any error code. Unmatched errors fall back to
 * their own message, then to generic text.
 */
internal fun HomeRuntime.paymentFailureMessage(error: Throwable): String = when {
    error is ApiException && error.status == 404 -> "APP 支付接口暂未开放，请稍后再试。"
    error is ApiException && error.code == "login_required" -> "请先登录后再购买分钟包。"
    error is ApiException && error.code == "payment_unavailable" -> "分钟包购买暂未开放。"
    error is ApiException && error.code == "payment_provider_failed" -> "暂时无法创建支付订单，请稍后重试。"
    else -> error.message ?: "支付请求失败，请稍后重试。"
}
