/*
 * Decides consent: a stored agreement version counts only if it is at least 2, so 0 or 1 fail.
 */
package com.zenlelix.mobile.analytics

internal object AnalyticsConsentPolicy {
    const val CURRENT_VERSION = 2

    fun isGranted(recordedVersion: Int): Boolean = recordedVersion >= CURRENT_VERSION
}
