package com.zenlelix.mobile.analytics

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.umeng.analytics.UmengCalls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UmengAnalyticsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun analytics(appKey: String = "key") =
        UmengAnalytics(context, appKey, channel = "ch", flavor = "dev", enabled = true, debugLogging = false)

    /** What the SDK stand-in is asked while [block] runs; its record is process-wide. */
    private fun callsDuring(block: () -> Unit): List<String> {
        val before = UmengCalls.all().size
        block()
        return UmengCalls.all().drop(before)
    }

    private val event = AnalyticsEvent(AnalyticsEventIds.MINE_OPEN, mapOf(AnalyticsPropertyKeys.RESULT to "success"))

    @Test
    fun nothingIsInitialisedOrSentBeforeConsentAndEverythingAfter() {
        val analytics = analytics()
        assertTrue(analytics.requiresPrivacyAgreement)
        assertEquals(
            listOf(
                "setLogEnabled(false)",
                "enableImeiCollection(false)",
                "enableImsiCollection(false)",
                "enableIccidCollection(false)",
                "enableWiFiMacCollection(false)",
                "enableAplCollection(false)",
                "preInit(key, ch)",
            ),
            callsDuring { analytics.preInitialize() },
        )
        assertEquals(
            emptyList<String>(),
            callsDuring {
                analytics.preInitialize()
                analytics.initializeIfConsented()
                analytics.onActivityResumed(AnalyticsScreen.Mine)
                analytics.track(event)
            },
        )

        // A screen already showing gets its page started once consent initialises the SDK.
        assertEquals(
            listOf("setCatchUncaughtExceptions(false)", "init(key, ch, 1)", "setPageCollectionMode(MANUAL)", "onPageStart(mine)"),
            callsDuring { analytics.acceptPrivacyAgreement() },
        )
        assertFalse(analytics.requiresPrivacyAgreement)
        val sent = callsDuring { analytics.track(event) }.single()
        assertTrue(sent, sent.startsWith("onEventObject(mine_open, {") && "result=success" in sent && "flavor=dev" in sent)

        // Consent is kept: a new instance (a restart) initialises without asking again.
        val restarted = analytics()
        assertFalse(restarted.requiresPrivacyAgreement)
        assertTrue(callsDuring { restarted.initializeIfConsented() }.any { it.startsWith("init(") })
    }

    @Test
    fun aBlankAppKeyDisablesEverythingAndOlderConsentDoesNotCount() {
        val disabled = analytics(appKey = " ")
        assertFalse(disabled.requiresPrivacyAgreement)
        assertEquals(
            emptyList<String>(),
            callsDuring {
                disabled.preInitialize()
                disabled.acceptPrivacyAgreement()
                disabled.initializeIfConsented()
                disabled.onActivityResumed(AnalyticsScreen.Home)
                disabled.track(event)
            },
        )
        // Nor did accepting on the disabled instance record consent for a configured one.
        assertTrue(analytics().requiresPrivacyAgreement)

        assertFalse(AnalyticsConsentPolicy.isGranted(AnalyticsConsentPolicy.CURRENT_VERSION - 1))
        assertTrue(AnalyticsConsentPolicy.isGranted(AnalyticsConsentPolicy.CURRENT_VERSION))
    }
}
