/*
 * Handles the task-history screen's actions by updating the shared `_uiState` flow on HomeRuntime
 * and sending analytics events. Refresh, open and reprocess each launch a coroutine on
 * viewModelScope and call connectivityRepository. They set a busy flag first, then write the
 * result or an error back with `_uiState.update`. Open and reprocess use the same
 * `isOpeningHistoryJob` flag and return early while it is set. On success each one restores the
 * job into the workspace, switches to the Home tab with a focus request and then calls
 * refreshHistory. Search and filter changes are plain synchronous state updates.
 */
package com.zenlelix.mobile.ui.tasks

import com.zenlelix.mobile.data.net.ApiErrorMapper
import com.zenlelix.mobile.data.net.ApiException
import com.zenlelix.mobile.ui.home.HistoryPresentation
import com.zenlelix.mobile.ui.home.HistoryStatusFilter
import com.zenlelix.mobile.ui.home.HistoryTypeFilter
import com.zenlelix.mobile.ui.home.HomeRuntime
import com.zenlelix.mobile.ui.home.HomeTab
import com.zenlelix.mobile.ui.mine.currentHistoryScope
import com.zenlelix.mobile.ui.workspace.HomeFocusPresentation
import com.zenlelix.mobile.ui.workspace.HomeFocusTarget
import com.zenlelix.mobile.ui.workspace.analyticsErrorBucket
import com.zenlelix.mobile.ui.workspace.analyticsJobStatus
import com.zenlelix.mobile.ui.workspace.analyticsValue
import com.zenlelix.mobile.ui.workspace.nextFocusRequest
import com.zenlelix.mobile.ui.workspace.persistCurrentJobId
import com.zenlelix.mobile.ui.workspace.restoreJobIntoWorkspace
import com.zenlelix.mobile.ui.workspace.track
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; each method passes straight to the HomeRuntime extension of the
 * matching name.
 */
internal class TasksController(private val runtime: HomeRuntime) {
    fun refresh(trackAnalytics: Boolean = false) = runtime.refreshHistory(trackAnalytics)
    fun updateSearchQuery(query: String) = runtime.updateHistorySearchQuery(query)
    fun selectStatusFilter(filter: HistoryStatusFilter) = runtime.selectHistoryStatusFilter(filter)
    fun selectTypeFilter(filter: HistoryTypeFilter) = runtime.selectHistoryTypeFilter(filter)
    fun clearFilters() = runtime.clearHistoryFilters()
    fun openJob(jobId: String) = runtime.openHistoryJob(jobId)
    fun reprocessJob(jobId: String) = runtime.reprocessHistoryJob(jobId)
}

internal fun HomeRuntime.refreshHistory(
    trackAnalytics: Boolean = false,
) {
    // Calls made while a load is flagged do nothing, and this includes the refresh that follows a
    // successful open or reprocess.
    if (_uiState.value.isLoadingHistory) return
    // Read before the launch so it can be compared, after the network call, with the scope stored
    // in state.
    val identityScope = _uiState.value.currentHistoryScope()
    viewModelScope.launch {
        _uiState.update {
            it.copy(
                historyIdentityScope = identityScope,
                isLoadingHistory = true,
                historyError = null,
            )
        }
        // At most 50 jobs are fetched; recentJobs keeps just the first 5 of them.
        runCatching { connectivityRepository.listJobs(limit = 50) }
            .onSuccess { items ->
                _uiState.update { state ->
                    // The account scope changed while loading; drop the stale result.
                    if (state.historyIdentityScope != identityScope) {
                        // Stale result: only the loading flag is cleared, and the lists and error
                        // from the newer scope stay as they are.
                        return@update state.copy(isLoadingHistory = false)
                    }
                    // Example: if 50 jobs come back, recentJobs holds the first 5, while
                    // historyJobs is whatever visibleItems keeps from all 50.
                    state.copy(
                        isLoadingHistory = false,
                        recentJobs = items.take(5),
                        historyJobs = HistoryPresentation.visibleItems(items),
                        historyError = null,
                    )
                }
                // Callers inside this file use the default false, so only an explicit
                // refresh(true) sends this event.
                if (trackAnalytics) {
                    track("task_history_refresh", "result" to "success")
                }
                // This event does not depend on trackAnalytics; it is sent whenever depthNotice
                // returns non-null for the visible count, which is worked out again here.
                if (HistoryPresentation.depthNotice(
                        HistoryPresentation.visibleItems(items).size,
                    ) != null
                ) {
                    track("task_history_window_limit_shown")
                }
            }
            .onFailure { error ->
                _uiState.update { state ->
                    if (state.historyIdentityScope != identityScope) {
                        return@update state.copy(isLoadingHistory = false)
                    }
                    // Failure keeps the previously loaded lists and only sets the error, using the
                    // fixed fallback text when the exception has no message.
                    state.copy(
                        isLoadingHistory = false,
                        historyError =
                            error.message ?: "任务列表刷新失败，请稍后重试。",
                    )
                }
                // Unlike the success path, the failure event also carries an error bucket derived
                // from the exception.
                if (trackAnalytics) {
                    track(
                        "task_history_refresh",
                        "result" to "failure",
                        "error_bucket" to error.analyticsErrorBucket(),
                    )
                }
            }
    }
}

/**
 * Activity is judged on blank versus non-blank, so only transitions are tracked: "" to "a" sends
 * search_active=true, "a" to "ab" sends nothing, and "ab" to " " sends false.
 */
internal fun HomeRuntime.updateHistorySearchQuery(query: String) {
    val wasActive = _uiState.value.historySearchQuery.isNotBlank()
    val isActive = query.isNotBlank()
    _uiState.update {
        // Stored input is capped at 80 characters, so a 100-character query keeps its first 80;
        // the activity check above uses the full query.
        it.copy(historySearchQuery = query.take(80))
    }
    if (wasActive != isActive) {
        track("task_history_search", "search_active" to isActive.toString())
    }
}

internal fun HomeRuntime.selectHistoryStatusFilter(
    filter: HistoryStatusFilter,
) {
    _uiState.update {
        it.copy(historyStatusFilter = filter)
    }
    // Tracked on every call, even when the same filter is chosen again.
    track("task_history_filter_change", "history_status_filter" to filter.analyticsValue())
}

internal fun HomeRuntime.selectHistoryTypeFilter(
    filter: HistoryTypeFilter,
) {
    _uiState.update {
        it.copy(historyTypeFilter = filter)
    }
    track("task_history_filter_change", "history_type_filter" to filter.analyticsValue())
}

/**
 * Clearing the query here sends no task_history_search event; a single task_history_filter_clear
 * event is sent instead.
 */
internal fun HomeRuntime.clearHistoryFilters() {
    _uiState.update {
        it.copy(
            historySearchQuery = "",
            historyStatusFilter = HistoryStatusFilter.All,
            historyTypeFilter = HistoryTypeFilter.All,
        )
    }
    track("task_history_filter_clear")
}

internal fun HomeRuntime.openHistoryJob(jobId: String) {
    // Uses the same flag as reprocessHistoryJob, so while either one is flagged, both return
    // early.
    if (_uiState.value.isOpeningHistoryJob) return
    viewModelScope.launch {
        // openingHistoryJobId and the action label mark which job is busy until the success or
        // failure branch clears them.
        _uiState.update {
            it.copy(
                isOpeningHistoryJob = true,
                openingHistoryJobId = jobId,
                historyActionLabel = "打开中",
                historyError = null,
            )
        }
        runCatching { connectivityRepository.getJob(jobId) }
            .onSuccess { detail ->
                track(
                    "task_history_job_open",
                    "job_status" to detail.status.analyticsJobStatus(),
                    "result" to "success",
                )
                // Open passes false for allowTerminalMidiAutoSubmit, whereas reprocess passes
                // true.
                restoreJobIntoWorkspace(detail, allowTerminalMidiAutoSubmit = false)
                // viewStatus is read after the restore, so the target depends on the restored job;
                // a null target leaves the existing pendingFocusRequest unchanged.
                val request = HomeFocusPresentation.targetForHistoryOpen(
                    _uiState.value.viewStatus,
                )?.let { target ->
                    nextFocusRequest(target)
                }
                _uiState.update {
                    it.copy(
                        selectedTab = HomeTab.Home,
                        pendingFocusRequest =
                            request ?: it.pendingFocusRequest,
                        isOpeningHistoryJob = false,
                        openingHistoryJobId = null,
                        historyActionLabel = null,
                        historyError = null,
                    )
                }
                // Refreshes without analytics so the list reflects the opened job; it is skipped
                // if a refresh is already flagged.
                refreshHistory()
            }
            .onFailure { error ->
                track(
                    "task_history_job_open",
                    "job_status" to "unknown",
                    "result" to "failure",
                    "error_bucket" to error.analyticsErrorBucket(),
                )
                // On failure the workspace and selected tab are left alone; only the busy fields
                // are cleared and the error is set.
                _uiState.update {
                    it.copy(
                        isOpeningHistoryJob = false,
                        openingHistoryJobId = null,
                        historyActionLabel = null,
                        historyError =
                            error.message ?: "任务打开失败，请稍后重试。",
                    )
                }
            }
    }
}

/**
 * Follows the same steps as openHistoryJob, but asks the repository to reprocess the job and works
 * with the detail it returns.
 */
internal fun HomeRuntime.reprocessHistoryJob(jobId: String) {
    if (_uiState.value.isOpeningHistoryJob) return
    viewModelScope.launch {
        _uiState.update {
            it.copy(
                isOpeningHistoryJob = true,
                openingHistoryJobId = jobId,
                historyActionLabel = "重新处理中",
                historyError = null,
            )
        }
        runCatching { connectivityRepository.reprocessJob(jobId) }
            .onSuccess { detail ->
                track("task_history_reprocess_start", "result" to "success")
                // Persists the id from the returned detail rather than the jobId argument.
                persistCurrentJobId(detail.id)
                restoreJobIntoWorkspace(detail, allowTerminalMidiAutoSubmit = true)
                // The target is always Processing, and unlike open, the existing
                // pendingFocusRequest is always replaced.
                val request =
                    nextFocusRequest(HomeFocusTarget.Processing)
                _uiState.update {
                    it.copy(
                        selectedTab = HomeTab.Home,
                        pendingFocusRequest = request,
                        isOpeningHistoryJob = false,
                        openingHistoryJobId = null,
                        historyActionLabel = null,
                        historyError = null,
                    )
                }
                refreshHistory()
            }
            .onFailure { error ->
                track(
                    "task_history_reprocess_start",
                    "result" to "failure",
                    "error_bucket" to error.analyticsErrorBucket(),
                )
                // ApiException errors get a reprocess-specific message from ApiErrorMapper; other
                // errors use their own message or the fallback text.
                val message = when (error) {
                    is ApiException ->
                        ApiErrorMapper.reprocessMessage(error)
                    else -> error.message ?: "重新处理失败，请稍后再试。"
                }
                _uiState.update {
                    it.copy(
                        isOpeningHistoryJob = false,
                        openingHistoryJobId = null,
                        historyActionLabel = null,
                        historyError = message,
                    )
                }
            }
    }
}
