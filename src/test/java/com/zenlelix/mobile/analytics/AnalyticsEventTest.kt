/*
 * Checks that AnalyticsEvent's constructor rejects unregistered event ids, unregistered property
 * keys and property values that are too long.
 */
package com.zenlelix.mobile.analytics

import org.junit.Assert.assertThrows
import org.junit.Test

class AnalyticsEventTest {
    @Test
    fun rejectsUnregisteredIdsAndKeysAndOverlongValues() {
        // A 128-character value is accepted, while the 129-character one below throws.
        AnalyticsEvent(AnalyticsEventIds.MINE_OPEN, mapOf(AnalyticsPropertyKeys.RESULT to "x".repeat(128)))
        assertThrows(IllegalArgumentException::class.java) { AnalyticsEvent("mine_opened") }
        assertThrows(IllegalArgumentException::class.java) { AnalyticsEvent(AnalyticsEventIds.MINE_OPEN, mapOf("flavor" to "dev")) }
        assertThrows(IllegalArgumentException::class.java) {
            AnalyticsEvent(AnalyticsEventIds.MINE_OPEN, mapOf(AnalyticsPropertyKeys.RESULT to "x".repeat(129)))
        }
    }
}
