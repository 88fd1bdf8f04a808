/*
 * Turns one polled job snapshot into the home screen's render state: status, progress advanced
 * from the previous poll, per-track rows, result artifacts and an error message. ProductJobPolicy
 * decides the job kind, and that kind picks the progress curve. For a succeeded parent job, it
 * also decides whether a handoff to a follow-up stage is pending. While a handoff is pending, the
 * job shows as running and non-terminal, with no artifacts. Each returned uploadProgress is meant
 * to come back as currentProgress on the next poll.
 */
package com.zenlelix.mobile.ui.home

import com.zenlelix.mobile.data.api.dto.ArtifactDto
import com.zenlelix.mobile.data.api.dto.JobDto
import com.zenlelix.mobile.data.catalog.ArtifactNamingPolicy
import com.zenlelix.mobile.data.catalog.MediaInputPolicy
import com.zenlelix.mobile.data.catalog.ProductJobPolicy
import com.zenlelix.mobile.data.home.HomeTaskCatalog
import com.zenlelix.mobile.data.home.HomeTaskSelection
import com.zenlelix.mobile.data.home.HomeTaskType
import com.zenlelix.mobile.ui.workspace.HomeViewStatus
import com.zenlelix.mobile.ui.workspace.ProcessingItemUi

object HomeJobPresentation {
    fun toPollingState(
        job: JobDto,
        type: HomeTaskType,
        currentProgress: Int,
        allowMidiPipelineHandoff: Boolean = true
    ): HomeJobRenderState {
        // Resolves the type to a catalog selection so both overloads share one mapping.
        return toPollingState(
            job = job,
            selection = HomeTaskCatalog.selectionForType(type),
            currentProgress = currentProgress,
            allowMidiPipelineHandoff = allowMidiPipelineHandoff
        )
    }

    fun toPollingState(
        job: JobDto,
        selection: HomeTaskSelection,
        currentProgress: Int,
        allowMidiPipelineHandoff: Boolean = true
    ): HomeJobRenderState {
        // With allowMidiPipelineHandoff false, a succeeded MIDI parent gets no MIDI handoff, and
        // nextProgress sends it straight to 100.
        val midiPipelineHandoffAvailable = allowMidiPipelineHandoff && ProductJobPolicy.isMidiPipelineParent(job) && job.status == "succeeded"
        val nextProgress = nextProgress(
            job = job,
            currentProgress = currentProgress,
            allowMidiPipelineHandoff = allowMidiPipelineHandoff
        )
        val pipelineHandoffAvailable = ProductJobPolicy.isPipelineParent(job) && job.status == "succeeded"
        // Both handoff cases use the same fixed label instead of the succeeded status label,
        // because the parent is only the first stage.
        val effectiveLabel = if (pipelineHandoffAvailable) {
            "处理中"
        } else if (midiPipelineHandoffAvailable) {
            "处理中"
        } else {
            ProductJobPolicy.statusLabel(job.status)
        }
        // isTerminal is cleared during a handoff even though the parent succeeded, while
        // errorMessage still follows job.status and is null on success.
        return HomeJobRenderState(
            viewStatus = viewStatus(job, pipelineHandoffAvailable = pipelineHandoffAvailable || midiPipelineHandoffAvailable),
            uploadProgress = nextProgress,
            processingItems = processingItemsFor(
                selection = selection,
                progress = nextProgress,
                statusText = effectiveLabel
            ),
            resultArtifacts = if (pipelineHandoffAvailable || midiPipelineHandoffAvailable) emptyList() else resultArtifacts(job),
            errorMessage = errorMessage(job),
            isTerminal = isTerminal(job.status) && !pipelineHandoffAvailable && !midiPipelineHandoffAvailable,
            needsPipelineHandoff = pipelineHandoffAvailable,
            needsMidiPipelineHandoff = midiPipelineHandoffAvailable
        )
    }

    /**
     * A pending handoff overrides every status, and unlisted statuses such as cancel_requested
     * fall through to Queued.
     */
    private fun viewStatus(job: JobDto, pipelineHandoffAvailable: Boolean): HomeViewStatus {
        return when {
            pipelineHandoffAvailable -> HomeViewStatus.Running
            job.status == "succeeded" -> HomeViewStatus.Done
            job.status == "failed" || job.status == "canceled" -> HomeViewStatus.Error
            job.status == "running" -> HomeViewStatus.Running
            else -> HomeViewStatus.Queued
        }
    }

    /**
     * Branch order matters because a job matching several predicates takes the first match, so the
     * MIDI checks win over the generic parent and child checks.
     */
    private fun nextProgress(
        job: JobDto,
        currentProgress: Int,
        allowMidiPipelineHandoff: Boolean
    ): Int {
        return when {
            ProductJobPolicy.isMidiPipelineParent(job) && job.status == "succeeded" && !allowMidiPipelineHandoff -> 100
            ProductJobPolicy.isMidiPipelineParent(job) -> nextPipelineParentProgress(job.status, currentProgress)
            ProductJobPolicy.isPipelineParent(job) -> nextPipelineParentProgress(job.status, currentProgress)
            ProductJobPolicy.isPipelineChild(job) -> nextPipelineChildProgress(job.status, currentProgress)
            else -> nextSingleStageProgress(job.status, currentProgress)
        }
    }

    /**
     * Single-stage curve: running adds 4 from a floor of 52 and is capped at 98, so 70 becomes 74
     * and 96 becomes 98. Queued creeps up by 1 from 40 to at most 64. Failure freezes the value
     * within 35..95.
     */
    private fun nextSingleStageProgress(status: String, currentProgress: Int): Int {
        return when (status) {
            "succeeded" -> 100
            "cancel_requested" -> currentProgress.coerceAtLeast(35).coerceAtMost(95)
            "running" -> (currentProgress.coerceAtLeast(52) + 4).coerceAtMost(98)
            "failed", "canceled" -> currentProgress.coerceAtLeast(35).coerceAtMost(95)
            else -> (currentProgress.coerceAtLeast(40) + 1).coerceAtMost(64)
        }
    }

    /**
     * A parent fills only the first half of the bar. Success stops at 50, running adds 2 from a
     * floor of 6 up to 48 (0 becomes 8), and queued adds 1 up to 40.
     */
    private fun nextPipelineParentProgress(
        status: String,
        currentProgress: Int
    ): Int {
        return when (status) {
            "succeeded" -> 50
            "cancel_requested" -> currentProgress.coerceAtLeast(4).coerceAtMost(48)
            "running" -> (currentProgress.coerceAtLeast(6) + 2).coerceAtMost(48)
            "failed", "canceled" -> currentProgress.coerceAtLeast(4).coerceAtMost(48)
            else -> (currentProgress.coerceAtLeast(4) + 1).coerceAtMost(40)
        }
    }

    /**
     * A child covers the second half and never drops below 52. Running adds 4 up to 98, queued
     * goes from 53 to at most 56, and success ends at 100.
     */
    private fun nextPipelineChildProgress(
        status: String,
        currentProgress: Int
    ): Int {
        return when (status) {
            "succeeded" -> 100
            "cancel_requested" -> currentProgress.coerceAtLeast(52).coerceAtMost(98)
            "running" -> (currentProgress.coerceAtLeast(52) + 4).coerceAtMost(98)
            "failed", "canceled" -> currentProgress.coerceAtLeast(52).coerceAtMost(98)
            else -> (currentProgress.coerceAtLeast(52) + 1).coerceAtMost(56)
        }
    }

    private fun processingItemsFor(
        selection: HomeTaskSelection,
        progress: Int,
        statusText: String
    ): List<ProcessingItemUi> {
        // Builds one row per configured track, with every row sharing the same progress and status
        // text. The index prefix keeps ids distinct when track names repeat.
        return HomeTaskCatalog.config(selection).tracks.mapIndexed { index, name ->
            ProcessingItemUi(
                id = "$index-$name",
                label = name,
                progress = progress,
                statusText = statusText
            )
        }
    }

    /**
     * Only a succeeded job exposes artifacts, and every other status yields an empty list.
     */
    fun resultArtifacts(job: JobDto): List<ResultArtifactUi> {
        return if (job.status == "succeeded") {
            job.artifacts.mapIndexed { index, artifact ->
                artifact.toResultArtifactUi(job, index)
            }
        } else {
            emptyList()
        }
    }

    /**
     * The id joins the job id, index and raw filename, so duplicate filenames stay distinct. The
     * display name is the friendly name compacted with a 24-character limit. The subtitle joins a
     * MIDI or audio label with the formatted size.
     */
    private fun ArtifactDto.toResultArtifactUi(job: JobDto, index: Int): ResultArtifactUi {
        val isMidi = ArtifactNamingPolicy.isMidiArtifact(this)
        val friendlyName = ArtifactNamingPolicy.artifactFriendlyFilename(job, this, index)
        return ResultArtifactUi(
            id = "${job.id}-$index-$filename",
            sourceJobId = job.id,
            resultLabel = ArtifactNamingPolicy.artifactResultLabel(job, this, index),
            displayName = MediaInputPolicy.compactFilenameForDisplay(
                fileName = friendlyName,
                maxChars = 24
            ),
            filename = filename,
            friendlyFilename = friendlyName,
            displaySubtitle = listOf(
                if (isMidi) "MIDI 文件" else "音频文件",
                MediaInputPolicy.formatFileSize(sizeBytes)
            ).joinToString(" · "),
            downloadUrl = ArtifactNamingPolicy.artifactUrl(job.id, this),
            isMidi = isMidi
        )
    }

    /**
     * A failed job uses the server message unless it is null or blank, and otherwise a fixed
     * fallback. A canceled job gets a fixed notice, and any other status has no message.
     */
    private fun errorMessage(job: JobDto): String? {
        return when (job.status) {
            "failed" -> job.error?.message?.takeIf { it.isNotBlank() } ?: "处理失败，请稍后重试。"
            "canceled" -> "任务已取消。"
            else -> null
        }
    }

    /**
     * cancel_requested is not terminal, so it still counts as in flight.
     */
    private fun isTerminal(status: String): Boolean {
        return status == "succeeded" || status == "failed" || status == "canceled"
    }

}
