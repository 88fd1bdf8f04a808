package com.zenlelix.mobile.core

/**
 * Central app configuration.
 */
object AppConfig {
    /**
     * Trailing slashes are removed, so a "/"-prefixed path appends with one slash.
     */
    val apiBaseUrl: String = (System.getProperty("zenlelix.apiBaseUrl") ?: "https://www.app.example").trimEnd('/')

    /** WeChat open-platform app id; the placeholder keeps WeChat login, pay and the mini program closed. */
    val wechatAppId: String = System.getProperty("zenlelix.wechatAppId") ?: "YOUR_WECHAT_APP_ID"

    /** Original id ("gh_…") of the mini program that sells minute packages. */
    val wechatMiniProgramId: String = System.getProperty("zenlelix.wechatMiniProgramId") ?: "YOUR_MINIPROGRAM_ORIGINAL_ID"
}
