/*
 * Reporter that discards every event, so callers can track without checks.
 */
package com.zenlelix.mobile.analytics

object NoOpAnalyticsReporter : AnalyticsReporter {
    override fun track(event: AnalyticsEvent) = Unit
}
