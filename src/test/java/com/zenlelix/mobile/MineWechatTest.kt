/*
 * Exercises 我的 with WeChat configured: login through the WeChat handoff, logout back to the guest,
 * the mini-program purchase launch and its failure message. The property initializer sets the
 * server URL, keystore, WorkManager and WeChat ids before the rule starts MainActivity, because
 * the ids are read once with the first container. signInFromMine takes each test to a signed-in
 * account.
 */
package com.zenlelix.mobile

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zenlelix.mobile.TestBackend.waitFor
import com.zenlelix.mobile.data.payment.MiniProgramPurchaseRepository
import com.zenlelix.stubs.wechat.WechatAppStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** 我的 with the WeChat ids set and the WeChat app stand-in installed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
class MineWechatTest {
    private val app: ZenlelixApplication = androidx.test.core.app.ApplicationProvider.getApplicationContext()

    private val server = TestBackend.server.also {
        FakeAndroidKeyStore.install()
        TestBackend.useTestWorkManager()
        // Sets the WeChat ids as system properties and registers WechatAppStub with the
        // application.
        TestBackend.installWechat()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = TestBackend.drainMainLooper()

    /** 我的 → 微信登录 → the stand-in answers; returns the id of the account the backend signed in. */
    private fun signInFromMine(): String {
        rule.onNodeWithText("同意并继续").performClick()
        rule.onNodeWithContentDescription("我的").performClick()
        rule.waitFor(hasText("微信登录"))
        rule.onNodeWithText("微信登录").performScrollTo().performClick()
        rule.waitFor(hasText("等待微信授权"))
        // Exactly one login handoff must be waiting for WechatAppStub to answer.
        assertEquals(1, WechatAppStub.answerHandoffs(app))
        rule.waitFor(hasText("退出登录"))
        // The account id is read from the repository itself, not the screen, so the tests can
        // check that the screen shows the same account.
        val signedIn = runBlocking { app.container.authRepository.loadStatus() }
        assertEquals(true, signedIn.authenticated)
        // Fails the test if an authenticated status has no display id.
        return signedIn.displayUserId!!
    }

    @Test
    fun wechatLoginSignsInTheBackendsAccountAndLogoutReturnsToTheGuest() {
        // The signed-in account's id must appear on 我的 before logging out.
        rule.waitFor(hasText(signInFromMine()))
        rule.onNodeWithText("退出登录").performScrollTo().performClick()
        rule.waitFor(hasText("未登录"))
        rule.waitFor(hasText("微信登录"))
    }

    @Test
    fun theMiniProgramPurchaseReachesWechatWithTheConfiguredIdAndPath() {
        signInFromMine()
        rule.onNodeWithText("去微信小程序购买").performScrollTo().performClick()
        rule.waitFor(hasText("正在打开微信小程序"))
        // single() fails unless exactly one mini-program launch was recorded.
        val launch = WechatAppStub.miniProgramLaunches.single()
        assertEquals(TestBackend.WECHAT_APP_ID, launch.appId)
        assertEquals(TestBackend.MINI_PROGRAM_ID, launch.userName)
        assertEquals(MiniProgramPurchaseRepository.PURCHASE_PATH, launch.path)
    }

    @Test
    fun aMiniProgramLaunchThatFailsSaysWhy() {
        signInFromMine()
        // Removing the com.tencent.mm package makes WeChat absent, so the launch fails with the
        // install-or-upgrade message.
        shadowOf(app.packageManager).removePackage("com.tencent.mm")
        rule.onNodeWithText("去微信小程序购买").performScrollTo().performClick()
        rule.waitFor(hasText("未检测到可用微信，请安装或升级微信。"))
    }
}
