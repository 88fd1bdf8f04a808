package com.zenlelix.mobile.ui.mine

import com.zenlelix.mobile.ui.home.HomeRuntime

class MineController(private val runtime: HomeRuntime) {
    /**
     * Calling start again repeats every step, including observer setup.
     */
    fun start() {
        observeWechatLoginResponses(runtime)
        observePaymentResponses(runtime)
        refreshMine(runtime)
        restorePaymentIntent(runtime)
    }

    fun refresh() {
        refreshMine(runtime)
    }

    fun logout() {
        logoutMine(runtime)
    }

    fun selectPurchaseQuantity(quantity: Int) {
        // Passing runtime selects the top-level function of the same name, not this member.
        selectPurchaseQuantity(runtime, quantity)
    }

    fun launchMiniProgramPurchase() {
        launchPurchaseMiniProgram(runtime)
    }

    fun onAppResumed() {
        onAppResumed(runtime)
    }

    fun startWechatLogin() {
        startWechatLogin(runtime)
    }

    fun startMinutePackagePurchase() {
        startMinutePackagePurchase(runtime)
    }

    fun restorePaymentIntent() {
        restorePaymentIntent(runtime)
    }
}
