/*
 * Single sink for built and validated AnalyticsEvent values; each implementation decides delivery.
 */
package com.zenlelix.mobile.analytics

interface AnalyticsReporter {
    fun track(event: AnalyticsEvent)
}
