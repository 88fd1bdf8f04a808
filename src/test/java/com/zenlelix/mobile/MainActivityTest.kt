/*
 * Drives MainActivity under Robolectric against TestBackend's server, on a phone-sized screen. The
 * tests cover the consent dialog and analytics start, tab navigation, a legal document opened from
 * 我的, the music-library permission prompt, and a separation run from the system file picker to
 * playable results. The compose rule starts a fresh activity for each test, and every test except
 * the consent one accepts consent first. waitFor advances the main looper and enqueued upload work
 * until the expected node appears or 20 seconds pass.
 */
package com.zenlelix.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.umeng.commonsdk.UMConfigure
import com.zenlelix.mobile.TestBackend.waitFor
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A phone-sized screen, so the whole workspace fits as it does on a device.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
class MainActivityTest {
    /**
     * Used to read analytics state and to get filesDir for the picked audio file.
     */
    private val app: ZenlelixApplication = ApplicationProvider.getApplicationContext()

    // Set before the rule starts MainActivity: the server it talks to, the device keystore, and
    // WorkManager with a synchronous executor.
    private val server = TestBackend.server.also {
        FakeAndroidKeyStore.install()
        TestBackend.useTestWorkManager()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Runs what is still queued on the main looper, so a pending DataStore edit does not lock
     * DataStore for the next test.
     */
    @After
    fun tearDown() = TestBackend.drainMainLooper()

    private fun acceptConsent() = rule.onNodeWithText("同意并继续").performClick()

    private fun openTab(label: String) = rule.onNodeWithContentDescription(label).performClick()

    @Test
    fun startsOnHomeWithItsTabsAndAcceptingConsentStartsAnalytics() {
        // On a fresh start the consent dialog shows over the home screen, with the tabs and the
        // type chooser beneath it. Analytics has not started yet.
        rule.onNodeWithText("用户协议与隐私保护提示").assertIsDisplayed()
        listOf("首页", "任务", "我的").forEach { rule.onNodeWithContentDescription(it).assertIsDisplayed() }
        rule.onNodeWithText("选择分离类型").assertIsDisplayed()
        assertFalse(UMConfigure.getInitStatus())

        acceptConsent()
        // Accepting removes the dialog, starts the SDK and clears the need to ask again, all
        // within the one click.
        assertTrue(rule.onAllNodes(hasText("用户协议与隐私保护提示")).fetchSemanticsNodes().isEmpty())
        assertTrue(UMConfigure.getInitStatus())
        assertFalse(app.analytics.requiresPrivacyAgreement)
    }

    @Test
    fun eachTabOpensItsScreen() {
        acceptConsent()
        openTab("任务")
        rule.waitFor(hasText("最近任务"))
        openTab("我的")
        rule.waitFor(hasText("冀ICP备2026011593号"))
        openTab("首页")
        rule.waitFor(hasText("选择分离类型"))
    }

    @Test
    fun aLegalDocumentOpensFromMine() {
        acceptConsent()
        openTab("我的")
        // Scrolled into view first because the entry can lie below the fold of the 851dp screen.
        rule.onNodeWithContentDescription("查看用户协议").performScrollTo().performClick()
        rule.onNodeWithText("气泡音用户协议").assertIsDisplayed()
        rule.onNodeWithContentDescription("关闭用户协议").performClick()
        assertTrue(rule.onAllNodes(hasText("气泡音用户协议")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theMusicLibraryAsksForItsPermissionFirst() {
        acceptConsent()
        // Choosing audio shows the permission explanation before any library content.
        rule.onNodeWithText("选择音频文件").performClick()
        rule.onNodeWithText("允许访问本地音乐").assertIsDisplayed()
    }

    /** Picks a type from the menu and a file through the system picker, then starts the job. */
    private fun pickTypeAndFileThenStart(seconds: Int = 3) {
        acceptConsent()
        // The chooser's description names the current type, 人声分离. Opening it and picking 4轨分离
        // changes the job to four stems.
        rule.onNodeWithContentDescription("分离类型：人声分离").performClick()
        rule.onNodeWithText("4轨分离").performClick()
        rule.onNodeWithText("选择音频文件").performClick()
        rule.onNodeWithContentDescription("导入文件").performClick()
        // The WAV is 8 kHz mono 8-bit, so 3 seconds gives 24,000 sample bytes after the 44-byte
        // header.
        val file = File(app.filesDir, "chorus.wav").also { TestBackend.writeWav(it, seconds) }
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitFor(hasText("chorus.wav"))
        // The start button's label follows the chosen type.
        rule.onNodeWithText("开始4轨分离").performScrollTo().performClick()
        // Results count as ready once any control whose description contains 播放 appears.
        rule.waitFor(hasContentDescription("播放", substring = true))
    }

    @Test
    fun pickingATypeAndAFileAndStartingShowsTheResults() {
        pickTypeAndFileThenStart()
        // One play control per stem of the 4-track separation.
        assertEquals(4, rule.onAllNodes(hasContentDescription("播放", substring = true)).fetchSemanticsNodes().size)
    }

    @Test
    fun playingAResultTurnsItsControlIntoPause() {
        // Long enough to be still playing when the control is looked at.
        pickTypeAndFileThenStart(seconds = 300)
        // At 8,000 bytes a second, 300 seconds is 2,400,000 bytes, so the audio is still playing
        // when the control is checked.
        rule.onAllNodes(hasContentDescription("播放", substring = true))[0].performScrollTo().performClick()
        rule.waitFor(hasContentDescription("暂停", substring = true))
    }
}
