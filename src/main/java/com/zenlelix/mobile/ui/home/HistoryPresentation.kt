/*
 * Turns server job records into rows for the history list and filters those rows for display.
 * visibleJobs hides succeeded pipeline parents that a non-failed, non-canceled follow-up job
 * points to, and sorts the rest newest first. toHistoryJobUi then gives each job a title, a meta
 * line, a status tone, a type bucket and search text. filteredItems applies a case-insensitive
 * text query plus the status and type filters to those rows. filtersActive and depthNotice tell
 * the screen whether any filter is on and whether the list has reached the 50-job window.
 */
package com.zenlelix.mobile.ui.home

import com.zenlelix.mobile.data.api.dto.JobDto
import com.zenlelix.mobile.data.catalog.MediaInputPolicy
import com.zenlelix.mobile.data.catalog.ProductJobPolicy

object HistoryPresentation {
    /**
     * depthNotice compares against this value, but its notice text spells out 50 on its own, so
     * the two must change together.
     */
    private const val HISTORY_WINDOW_LIMIT = 50

    fun visibleItems(jobs: List<JobDto>): List<HistoryJobUi> =
        visibleJobs(jobs).map(::toHistoryJobUi)

    fun filteredItems(
        items: List<HistoryJobUi>,
        query: String,
        statusFilter: HistoryStatusFilter,
        typeFilter: HistoryTypeFilter,
    ): List<HistoryJobUi> {
        // The query is trimmed and lowercased once, so a query of only spaces is blank and every
        // item passes the text check.
        val trimmedQuery = query.trim().lowercase()
        return items.filter { item ->
            val matchesQuery = trimmedQuery.isBlank() || item.searchText.lowercase().contains(trimmedQuery)
            val matchesStatus = when (statusFilter) {
                HistoryStatusFilter.All -> true
                // Active covers Queued as well as Working, and statusTone turns any unknown status
                // into Queued.
                HistoryStatusFilter.Active -> item.statusTone == HistoryStatusTone.Queued || item.statusTone == HistoryStatusTone.Working
                HistoryStatusFilter.Completed -> item.statusTone == HistoryStatusTone.Success
                HistoryStatusFilter.Failed -> item.statusTone == HistoryStatusTone.Error
            }
            val matchesType = typeFilter == HistoryTypeFilter.All || item.typeFilter == typeFilter
            matchesQuery && matchesStatus && matchesType
        }
    }

    fun filtersActive(query: String, statusFilter: HistoryStatusFilter, typeFilter: HistoryTypeFilter): Boolean =
        query.isNotBlank() || statusFilter != HistoryStatusFilter.All || typeFilter != HistoryTypeFilter.All

    /**
     * The notice appears at 50 or more, so 49 gives null and 50 gives the text.
     */
    fun depthNotice(totalVisibleItems: Int): String? =
        if (totalVisibleItems >= HISTORY_WINDOW_LIMIT) {
            "当前显示最近 50 个任务。更早任务需要服务端分页支持后再开放。"
        } else {
            null
        }

    // Hides succeeded pipeline parents that already have a live follow-up job, newest first.
    fun visibleJobs(jobs: List<JobDto>): List<JobDto> {
        // A follow-up in any status except failed or canceled, including queued or running, marks
        // its source job as superseded.
        val superseded = jobs
            .filter { it.request.sourceJobId != null && it.status != "failed" && it.status != "canceled" }
            .mapNotNull { it.request.sourceJobId }
            .toSet()
        // Timestamps are sorted as raw strings, so a null createdAt becomes empty and lands last
        // in the descending order.
        return jobs
            .filterNot {
                // All three conditions must hold, so a failed parent or a non-pipeline source job
                // stays visible even when a follow-up exists.
                it.id in superseded &&
                    (ProductJobPolicy.isPipelineParent(it) || ProductJobPolicy.isMidiPipelineParent(it)) &&
                    it.status == "succeeded"
            }
            .sortedByDescending { sortableCreatedAt(it.createdAt) }
    }

    private fun toHistoryJobUi(job: JobDto): HistoryJobUi {
        val operation = ProductJobPolicy.operationLabel(job)
        // A blank filename gets a placeholder first, and MediaInputPolicy then shortens it to at
        // most 28 characters.
        val filename = MediaInputPolicy.compactFilenameForDisplay(job.inputFilename.ifBlank { "未命名文件" }, maxChars = 28)
        val duration = MediaInputPolicy.formatSeconds(job.inputDurationSeconds).takeIf(String::isNotBlank)
        // Size is left out when the formatter returns its unknown-size text, and duration is left
        // out when it formats as blank.
        val size = MediaInputPolicy.formatFileSize(job.inputSizeBytes).takeIf { it != "未知大小" }
        // Null parts are skipped and the rest are joined with " · ", for example operation, size,
        // duration and time.
        val meta = listOfNotNull(operation, size, duration, displayCreatedAt(job.createdAt)).joinToString(" · ")
        val resultArtifacts = HomeJobPresentation.resultArtifacts(job)

        // Result artifacts and reprocessing are offered only for succeeded jobs.
        return HistoryJobUi(
            id = job.id,
            title = filename,
            metaText = meta.ifBlank { operation },
            statusLabel = ProductJobPolicy.statusLabel(job.status),
            statusTone = statusTone(job.status),
            isTerminal = job.status == "succeeded" || job.status == "failed" || job.status == "canceled",
            operationLabel = operation,
            typeFilter = typeFilter(job.operation, job.request.profileId, job.request.purpose),
            searchText = listOf(filename, meta, operation, ProductJobPolicy.statusLabel(job.status)).joinToString(" "),
            artifacts = if (job.status == "succeeded") resultArtifacts else emptyList(),
            canReprocess = job.status == "succeeded",
        )
    }

    /**
     * Any status not listed here, including new server statuses, shows as Queued.
     */
    private fun statusTone(status: String): HistoryStatusTone =
        when (status) {
            "succeeded" -> HistoryStatusTone.Success
            "running", "cancel_requested" -> HistoryStatusTone.Working
            "failed", "canceled" -> HistoryStatusTone.Error
            else -> HistoryStatusTone.Queued
        }

    /**
     * Checks run from the top, so denoise always wins, and a separate job with a professional
     * purpose or profileId lands in Professional, not Separation.
     */
    private fun typeFilter(operation: String, profileId: String?, purpose: String?): HistoryTypeFilter =
        when {
            operation == "denoise" -> HistoryTypeFilter.Cleanup
            operation == "transcribe_midi" || purpose == "midi_pipeline" -> HistoryTypeFilter.Midi
            operation == "separate_overlapping_voices" ||
                purpose == "overlapping_voices_pipeline" ||
                purpose == "harmony_separation_pipeline" ||
                purpose == "chorus_gender_pipeline" ||
                profileId == "crosstalk_suppression" ||
                profileId == "wind_separation" ||
                profileId == "saxophone_separation"
            -> HistoryTypeFilter.Professional
            operation == "separate" -> HistoryTypeFilter.Separation
            else -> HistoryTypeFilter.Other
        }

    /**
     * Replaces T with a space, removes Z and keeps 16 characters, giving date plus hours and
     * minutes; a blank result becomes null and is dropped from meta.
     */
    private fun displayCreatedAt(value: String?): String? =
        value?.replace("T", " ")?.replace("Z", "")?.take(16)?.ifBlank { null }

    private fun sortableCreatedAt(value: String?): String = value.orEmpty()
}
