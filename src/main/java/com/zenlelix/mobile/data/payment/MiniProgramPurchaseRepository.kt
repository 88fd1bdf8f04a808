/*
 * Decides whether the WeChat mini-program purchase flow can be offered, and starts it through the
 * injected launch client. availability() reports each gate separately for the UI. launchPurchase()
 * repeats the same gates before opening the fixed purchase page.
 */
package com.zenlelix.mobile.data.payment

class MiniProgramPurchaseRepository(
    private val launchClient: WechatMiniProgramLaunchClient,
    private val localLaunchEnabled: Boolean,
    private val wechatAppId: String,
    private val miniProgramId: String,
) {
    fun availability(): MiniProgramPurchaseAvailability {
        val configuredWechatAppId = wechatAppId.isConfiguredWechatAppId()
        val configuredMiniProgramId = miniProgramId.isConfiguredMiniProgramId()
        return MiniProgramPurchaseAvailability(
            localLaunchEnabled = localLaunchEnabled,
            appIdConfigured = configuredWechatAppId,
            miniProgramIdConfigured = configuredMiniProgramId,
            wechatInstalled = if (localLaunchEnabled && configuredWechatAppId && configuredMiniProgramId) {
                launchClient.isWechatInstalled()
            } else {
                false
            },
        )
    }

    fun launchPurchase(): WechatMiniProgramLaunchResult {
        if (!localLaunchEnabled || !wechatAppId.isConfiguredWechatAppId() || !miniProgramId.isConfiguredMiniProgramId()) {
            return WechatMiniProgramLaunchResult.Failed("小程序购买暂未开放。")
        }
        return launchClient.launch(miniProgramId = miniProgramId, path = PURCHASE_PATH)
    }

    private fun String.isConfiguredWechatAppId(): Boolean {
        // Rejects a blank ID, one not starting with "wx", or one containing "placeholder" in any
        // case, so "wxPLACEHOLDER" counts as unconfigured. The mini-program check below does the
        // same with "gh_".
        if (isBlank() || !startsWith("wx") || contains("placeholder", ignoreCase = true)) return false
        return true
    }

    private fun String.isConfiguredMiniProgramId(): Boolean {
        if (isBlank() || !startsWith("gh_") || contains("placeholder", ignoreCase = true)) return false
        return true
    }

    companion object {
        const val PURCHASE_PATH = "pages/me/index?source=mobile_app&reason=payment"
    }
}
