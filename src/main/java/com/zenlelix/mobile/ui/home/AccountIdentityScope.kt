/*
 * Unknown is never produced by scopeFor and never triggers a history reset.
 */
package com.zenlelix.mobile.ui.home

/** 历史缓存只能绑定已经确认的游客生命周期，或实际登录账号。 */
enum class AccountIdentityScope {
    Unknown,
    Guest,
    Account,
}
