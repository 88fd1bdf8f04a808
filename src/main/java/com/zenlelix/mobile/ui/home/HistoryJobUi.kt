/*
 * Display data for one history job, with getters derived from its artifacts list and status tone.
 */
package com.zenlelix.mobile.ui.home

data class HistoryJobUi(
    val id: String,
    val title: String,
    val metaText: String,
    val statusLabel: String,
    val statusTone: HistoryStatusTone,
    val isTerminal: Boolean,
    val operationLabel: String = "",
    val typeFilter: HistoryTypeFilter = HistoryTypeFilter.Other,
    val searchText: String = "",
    val artifacts: List<ResultArtifactUi> = emptyList(),
    val canReprocess: Boolean = false
) {
    val primaryArtifact: ResultArtifactUi?
        get() = artifacts.firstOrNull()

    val artifactCount: Int
        get() = artifacts.size

    /**
     * A successful job with two artifacts can expand, but one with no artifacts cannot.
     */
    val canExpand: Boolean
        get() = statusTone == HistoryStatusTone.Success && artifacts.isNotEmpty()
}
