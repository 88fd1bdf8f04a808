/*
 * Registry of every event id the app may send, grouped by prefix. Ids start with workspace_ or
 * artifact_, task_history_, or mine_. AnalyticsEvent checks its id against ALL when it is built,
 * so only these ids can become events. Each constant's value is its own lowercase name, which
 * keeps ids readable in reports.
 */
package com.zenlelix.mobile.analytics

object AnalyticsEventIds {
    /**
     * Upload, job, playback and export events, nine constants in this group.
     */
    const val WORKSPACE_UPLOAD_START = "workspace_upload_start"
    const val WORKSPACE_UPLOAD_RESULT = "workspace_upload_result"
    const val WORKSPACE_JOB_RESULT = "workspace_job_result"
    const val WORKSPACE_JOB_CANCEL_RESULT = "workspace_job_cancel_result"
    const val WORKSPACE_JOB_REPROCESS_RESULT = "workspace_job_reprocess_result"
    const val ARTIFACT_PLAYBACK_TOGGLE = "artifact_playback_toggle"
    const val ARTIFACT_EXPORT_DOWNLOAD = "artifact_export_download"
    const val ARTIFACT_EXPORT_SHARE = "artifact_export_share"
    const val ARTIFACT_BATCH_DOWNLOAD = "artifact_batch_download"

    /**
     * Eleven task history events for browsing, filtering and exporting.
     */
    const val TASK_HISTORY_OPEN = "task_history_open"
    const val TASK_HISTORY_REFRESH = "task_history_refresh"
    const val TASK_HISTORY_SEARCH = "task_history_search"
    const val TASK_HISTORY_FILTER_CHANGE = "task_history_filter_change"
    const val TASK_HISTORY_FILTER_CLEAR = "task_history_filter_clear"
    const val TASK_HISTORY_JOB_OPEN = "task_history_job_open"
    const val TASK_HISTORY_REPROCESS_START = "task_history_reprocess_start"
    const val TASK_HISTORY_EXPORT_DOWNLOAD = "task_history_export_download"
    const val TASK_HISTORY_EXPORT_SHARE = "task_history_export_share"
    const val TASK_HISTORY_BATCH_DOWNLOAD = "task_history_batch_download"
    const val TASK_HISTORY_WINDOW_LIMIT_SHOWN = "task_history_window_limit_shown"

    /**
     * Five events for the mine screen, including logout and placeholders.
     */
    const val MINE_OPEN = "mine_open"
    const val MINE_LOGOUT_START = "mine_logout_start"
    const val MINE_LOGOUT_RESULT = "mine_logout_result"
    const val MINE_WECHAT_PLACEHOLDER_SHOWN = "mine_wechat_placeholder_shown"
    const val MINE_PURCHASE_PLACEHOLDER_SHOWN = "mine_purchase_placeholder_shown"

    /**
     * Membership here is what AnalyticsEvent checks. A constant declared above but missing from
     * this set makes any event that uses it throw at construction. The set now holds all 25
     * constants.
     */
    val ALL: Set<String> =
        setOf(
            WORKSPACE_UPLOAD_START,
            WORKSPACE_UPLOAD_RESULT,
            WORKSPACE_JOB_RESULT,
            WORKSPACE_JOB_CANCEL_RESULT,
            WORKSPACE_JOB_REPROCESS_RESULT,
            ARTIFACT_PLAYBACK_TOGGLE,
            ARTIFACT_EXPORT_DOWNLOAD,
            ARTIFACT_EXPORT_SHARE,
            ARTIFACT_BATCH_DOWNLOAD,
            TASK_HISTORY_OPEN,
            TASK_HISTORY_REFRESH,
            TASK_HISTORY_SEARCH,
            TASK_HISTORY_FILTER_CHANGE,
            TASK_HISTORY_FILTER_CLEAR,
            TASK_HISTORY_JOB_OPEN,
            TASK_HISTORY_REPROCESS_START,
            TASK_HISTORY_EXPORT_DOWNLOAD,
            TASK_HISTORY_EXPORT_SHARE,
            TASK_HISTORY_BATCH_DOWNLOAD,
            TASK_HISTORY_WINDOW_LIMIT_SHOWN,
            MINE_OPEN,
            MINE_LOGOUT_START,
            MINE_LOGOUT_RESULT,
            MINE_WECHAT_PLACEHOLDER_SHOWN,
            MINE_PURCHASE_PLACEHOLDER_SHOWN,
        )
}
