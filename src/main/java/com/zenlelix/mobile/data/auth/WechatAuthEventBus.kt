/*
 * Process-wide hub that keeps the latest auth response, so a collector that starts after publish
 * still receives it until the response is acknowledged.
 */
package com.zenlelix.mobile.data.auth

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object WechatAuthEventBus {
    private val _responses = MutableSharedFlow<WechatAuthResponse>(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val responses: SharedFlow<WechatAuthResponse> = _responses.asSharedFlow()

    fun publish(response: WechatAuthResponse) {
        _responses.tryEmit(response)
    }

    fun acknowledge(response: WechatAuthResponse) {
        // The cache is cleared only when the acknowledged response equals the replayed one, so
        // acknowledging a stale response leaves a newer one in place.
        val replayed = _responses.replayCache.firstOrNull()
        if (replayed == response) {
            _responses.resetReplayCache()
        }
    }
}
