/*
 * Shared lowercase string constants for use as property values. None exceeds the 128-character
 * value limit that AnalyticsEvent enforces.
 */
package com.zenlelix.mobile.analytics

object AnalyticsValues {
    const val SUCCESS = "success"
    const val FAILURE = "failure"
    const val CANCELED = "canceled"
    const val AUDIO = "audio"
    const val MIDI = "midi"
    const val PARTIAL = "partial"
    const val UNKNOWN = "unknown"
    const val NETWORK = "network"
    const val SERVER_UNAVAILABLE = "server_unavailable"
    const val VALIDATION = "validation"
    const val EXPIRED = "expired"
    const val STORAGE = "storage"
    const val NO_HANDLER = "no_handler"
    const val BLOCKED = "blocked"
}
