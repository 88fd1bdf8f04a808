package com.zenlelix.mobile.ui.tasks

import com.zenlelix.mobile.ui.home.HistoryStatusFilter
import com.zenlelix.mobile.ui.home.HistoryTypeFilter
import com.zenlelix.mobile.ui.home.HomeRuntime

/**
 * Holds no state of its own; each call forwards to a history function with the shared runtime.
 */
internal class TasksController(private val runtime: HomeRuntime) {
    /**
     * Analytics tracking is off unless the caller asks for it.
     */
    fun refresh(trackAnalytics: Boolean = false) = refreshHistory(runtime, trackAnalytics)
    fun updateSearchQuery(query: String) = updateHistorySearchQuery(runtime, query)
    fun selectStatusFilter(filter: HistoryStatusFilter) = selectHistoryStatusFilter(runtime, filter)
    fun selectTypeFilter(filter: HistoryTypeFilter) = selectHistoryTypeFilter(runtime, filter)
    fun clearFilters() = clearHistoryFilters(runtime)
    fun openJob(jobId: String) = openHistoryJob(runtime, jobId)
    fun reprocessJob(jobId: String) = reprocessHistoryJob(runtime, jobId)
}
