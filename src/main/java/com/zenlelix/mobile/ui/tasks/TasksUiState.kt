/*
 * Holds an immutable snapshot of the tasks screen: the loaded jobs and the account scope they
 * belong to, the search and filter choices, and the loading, opening and error flags.
 */
package com.zenlelix.mobile.ui.tasks

import com.zenlelix.mobile.data.api.dto.JobDto
import com.zenlelix.mobile.ui.home.AccountIdentityScope
import com.zenlelix.mobile.ui.home.HistoryJobUi
import com.zenlelix.mobile.ui.home.HistoryStatusFilter
import com.zenlelix.mobile.ui.home.HistoryTypeFilter

/**
 * Every field has a default, so TasksUiState() is an empty, idle, unfiltered state.
 */
data class TasksUiState(
    val recentJobs: List<JobDto> = emptyList(),
    val historyJobs: List<HistoryJobUi> = emptyList(),
    val identityScope: AccountIdentityScope = AccountIdentityScope.Unknown,
    val searchQuery: String = "",
    val statusFilter: HistoryStatusFilter = HistoryStatusFilter.All,
    val typeFilter: HistoryTypeFilter = HistoryTypeFilter.All,
    val isLoading: Boolean = false,
    val isOpeningJob: Boolean = false,
    val openingJobId: String? = null,
    val actionLabel: String? = null,
    val error: String? = null
)
