/*
 * Registry of the property keys an event may carry. AnalyticsEvent rejects any key outside ALL.
 */
package com.zenlelix.mobile.analytics

object AnalyticsPropertyKeys {
    const val SCREEN = "screen"
    const val FEATURE_LABEL = "feature_label"
    const val JOB_STATUS = "job_status"
    const val HISTORY_STATUS_FILTER = "history_status_filter"
    const val HISTORY_TYPE_FILTER = "history_type_filter"
    const val SEARCH_ACTIVE = "search_active"
    const val ARTIFACT_KIND = "artifact_kind"
    const val ACTION = "action"
    const val RESULT = "result"
    const val ERROR_BUCKET = "error_bucket"

    /**
     * A new key must be added here as well as declared above, or events using it throw
     * IllegalArgumentException.
     */
    val ALL: Set<String> =
        setOf(
            SCREEN,
            FEATURE_LABEL,
            JOB_STATUS,
            HISTORY_STATUS_FILTER,
            HISTORY_TYPE_FILTER,
            SEARCH_ACTIVE,
            ARTIFACT_KIND,
            ACTION,
            RESULT,
            ERROR_BUCKET,
        )
}
