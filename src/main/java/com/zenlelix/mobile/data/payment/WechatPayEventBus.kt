/*
 * A process-wide hub that passes WeChat payment responses from publish to the collectors of
 * responses, without suspending the caller.
 */
package com.zenlelix.mobile.data.payment

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object WechatPayEventBus {
    /**
     * With replay 0, a response that is published while nothing collects is dropped.
     */
    private val _responses = MutableSharedFlow<WechatPayResponse>(
        replay = 0,
        extraBufferCapacity = 1,
    )
    val responses: SharedFlow<WechatPayResponse> = _responses.asSharedFlow()

    fun publish(response: WechatPayResponse) {
        _responses.tryEmit(response)
    }
}
