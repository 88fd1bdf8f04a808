package com.zenlelix.mobile.analytics

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.umeng.commonsdk.UMConfigure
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

    /** The SDK's init state is process-wide, so the disabled instance goes first. */
    @Test
    fun aBlankAppKeyDisablesEverythingAndTheSdkStartsOnlyOnConsent() {
        val disabled = analytics(appKey = " ")
        assertFalse(disabled.requiresPrivacyAgreement)
        disabled.preInitialize()
        disabled.acceptPrivacyAgreement()
        disabled.initializeIfConsented()
        assertFalse(UMConfigure.getInitStatus())

        // Nor did accepting on the disabled instance record consent for a configured one.
        val analytics = analytics()
        assertTrue(analytics.requiresPrivacyAgreement)
        analytics.preInitialize()
        analytics.initializeIfConsented()
        assertFalse(UMConfigure.getInitStatus())

        analytics.acceptPrivacyAgreement()
        assertTrue(UMConfigure.getInitStatus())
        assertFalse(analytics.requiresPrivacyAgreement)
        // Consent is kept: a new instance (a restart) does not ask again.
        assertFalse(analytics().requiresPrivacyAgreement)
    }

    @Test
    fun consentGivenForAnOlderAgreementDoesNotCount() {
        assertFalse(AnalyticsConsentPolicy.isGranted(AnalyticsConsentPolicy.CURRENT_VERSION - 1))
        assertTrue(AnalyticsConsentPolicy.isGranted(AnalyticsConsentPolicy.CURRENT_VERSION))
    }
}
