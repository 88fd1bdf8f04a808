package com.zenlelix.mobile

/**
 * Build switches that AppContainer reads. Each WeChat handoff also needs a configured app id, the
 * WeChat app and the server's own flag before it can start.
 */
object BuildConfig {
    const val WECHAT_LOGIN_ENABLED = true
    const val WECHAT_PAY_ENABLED = true
    const val WECHAT_MINIPROGRAM_LAUNCH_ENABLED = true
}
