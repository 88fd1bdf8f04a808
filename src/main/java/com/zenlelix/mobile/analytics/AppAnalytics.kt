/*
 * Extends event reporting with consent handling, staged SDK startup and screen and activity
 * lifecycle hooks.
 */
package com.zenlelix.mobile.analytics

interface AppAnalytics : AnalyticsReporter {
    val requiresPrivacyAgreement: Boolean

    fun preInitialize()

    fun initializeIfConsented()

    fun acceptPrivacyAgreement()

    fun onScreenChanged(screen: AnalyticsScreen)

    fun onActivityResumed(screen: AnalyticsScreen)

    fun onActivityPaused()
}
