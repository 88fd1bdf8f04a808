/*
 * Thrown by the code exchange when login is disabled or the app id is not configured.
 */
package com.zenlelix.mobile.data.auth

class WechatLoginUnavailableException : Exception("微信登录暂未开放。")
