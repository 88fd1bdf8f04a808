/*
 * Contract for checking WeChat and opening a mini-program page, implemented by
 * OpenSdkWechatMiniProgramLaunchClient.
 */
package com.zenlelix.mobile.data.payment

interface WechatMiniProgramLaunchClient {
    fun isWechatInstalled(): Boolean
    fun launch(miniProgramId: String, path: String): WechatMiniProgramLaunchResult
}
