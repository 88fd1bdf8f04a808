/*
 * Builds and advances one MIDI conversion item per target stem of a parent job, then folds those
 * items into one aggregate view state. initialItems seeds the list from the parent's request and
 * artifacts, and picks up any child jobs that already exist. itemFromJob, itemAfterSubmitFailure
 * and itemAfterPollFailure each return an updated copy as child jobs are submitted and polled. The
 * caller holds these copies and passes them back in, and aggregate reduces them to status,
 * progress, message and MIDI artifacts.
 */
package com.zenlelix.mobile.ui.home

import com.zenlelix.mobile.data.api.dto.ArtifactDto
import com.zenlelix.mobile.data.api.dto.JobDto
import com.zenlelix.mobile.data.catalog.ArtifactNamingPolicy
import com.zenlelix.mobile.data.catalog.MidiStem
import com.zenlelix.mobile.data.catalog.ProductJobPolicy
import com.zenlelix.mobile.ui.workspace.HomeViewStatus
import com.zenlelix.mobile.ui.workspace.ProcessingItemUi

object MidiPipelinePresentation {
    /**
     * Consecutive poll failures that make an item terminal: the first two failures only raise the
     * counter.
     */
    private const val MIDI_POLL_FAILURE_LIMIT = 3

    fun initialItems(
        parent: JobDto,
        existingChildren: List<JobDto> = emptyList(),
    ): List<MidiPipelineItemUi> {
        // Stems without a non-MIDI source artifact start as terminal items with an error and 0
        // progress.
        val sourceByStem = sourceArtifactsByStem(parent.artifacts)
        return targetStems(parent).map { stem ->
            val sourceArtifact = sourceByStem[stem]
            // The id joins the parent id and stem value, e.g. "j1" and "vocals" give "j1:vocals".
            // It stays unique because targetStems removes duplicate stems.
            val item = MidiPipelineItemUi(
                id = "${parent.id}:${stem.value}",
                parentJobId = parent.id,
                stem = stem,
                label = "${stem.label} MIDI",
                sourceArtifactName = sourceArtifact?.filename,
                progress = if (sourceArtifact != null) SUBMITTING_PROGRESS else 0,
                statusText = if (sourceArtifact != null) "提交中" else "缺少音轨",
                errorMessage = if (sourceArtifact == null) "未找到${stem.label}音轨，请重新上传后再试。" else null,
                isTerminal = sourceArtifact == null,
            )
            // The first existing child with the same parent and stem overrides the seeded state,
            // so items reflect jobs that were already created.
            val matchedJob = existingChildren.firstOrNull { child ->
                ProductJobPolicy.isMidiPipelineChild(child) &&
                    child.request.sourceJobId == parent.id &&
                    child.request.stem == stem.value
            }
            if (matchedJob != null) itemFromJob(item, matchedJob) else item
        }
    }

    /**
     * Every branch records the child id and resets pollFailures, since a successful poll ends a
     * failure streak. A blank job error message falls back to a generic text. Any status other
     * than the three terminal ones keeps the item running.
     */
    fun itemFromJob(item: MidiPipelineItemUi, job: JobDto): MidiPipelineItemUi =
        when (job.status) {
            "succeeded" -> {
                // A succeeded job with no MIDI result artifact counts as a failed item.
                val midiArtifact = HomeJobPresentation.resultArtifacts(job)
                    .firstOrNull { it.isMidi }
                if (midiArtifact != null) {
                    item.copy(
                        childJobId = job.id,
                        progress = 100,
                        statusText = "已完成",
                        errorMessage = null,
                        resultArtifact = midiArtifact,
                        isTerminal = true,
                        pollFailures = 0,
                    )
                } else {
                    item.copy(
                        childJobId = job.id,
                        progress = 0,
                        statusText = "生成失败",
                        errorMessage = "MIDI 文件未生成，请重试。",
                        resultArtifact = null,
                        isTerminal = true,
                        pollFailures = 0,
                    )
                }
            }
            "failed" -> item.copy(
                childJobId = job.id,
                progress = 0,
                statusText = "生成失败",
                errorMessage = job.error?.message?.takeIf { it.isNotBlank() } ?: "MIDI 生成失败，请重试。",
                resultArtifact = null,
                isTerminal = true,
                pollFailures = 0,
            )
            "canceled" -> item.copy(
                childJobId = job.id,
                progress = 0,
                statusText = "已取消",
                errorMessage = "MIDI 任务已取消。",
                resultArtifact = null,
                isTerminal = true,
                pollFailures = 0,
            )
            else -> item.copy(
                childJobId = job.id,
                progress = nextProgress(job.status, item.progress),
                statusText = when (job.status) {
                    "running" -> "生成中"
                    "cancel_requested" -> "取消中"
                    else -> "排队中"
                },
                errorMessage = null,
                resultArtifact = null,
                isTerminal = false,
                pollFailures = 0,
            )
        }

    /**
     * Only the fields listed change, so any childJobId or resultArtifact already on the item is
     * kept.
     */
    fun itemAfterSubmitFailure(item: MidiPipelineItemUi, message: String): MidiPipelineItemUi =
        item.copy(
            progress = 0,
            statusText = "提交失败",
            errorMessage = message,
            isTerminal = true,
            pollFailures = 0,
        )

    fun itemAfterPollFailure(item: MidiPipelineItemUi): MidiPipelineItemUi {
        val failures = item.pollFailures + 1
        // With a limit of 3, failures 1 and 2 leave status and progress untouched, and failure 3
        // ends the item with an error.
        if (failures < MIDI_POLL_FAILURE_LIMIT) {
            return item.copy(pollFailures = failures)
        }
        return item.copy(
            progress = 0,
            statusText = "刷新失败",
            errorMessage = "MIDI 状态刷新失败，请重试。",
            isTerminal = true,
            pollFailures = failures,
        )
    }

    fun aggregate(items: List<MidiPipelineItemUi>): MidiPipelineAggregate {
        // An empty list is never terminal, so it reports Running at 50.
        val terminal = items.isNotEmpty() && items.all { it.isTerminal }
        val hasError = items.any { it.errorMessage != null }
        val midiArtifacts = items.mapNotNull { it.resultArtifact }
        // Done needs at least one MIDI artifact, even if other stems failed. If every item is
        // terminal and none has an artifact, the status is Error.
        val status = if (!terminal) HomeViewStatus.Running else if (midiArtifacts.isNotEmpty()) HomeViewStatus.Done else HomeViewStatus.Error
        val progress = when {
            items.isEmpty() -> 50
            // Item progress is mapped into the upper half. For example, items at 12 and 52 average
            // 32; toInt truncates, halving gives 16, plus 50 gives 66. The clamp keeps a running
            // pipeline between 50 and 98.
            !terminal -> (items.map { it.progress }.average().toInt() / 2 + 50).coerceIn(50, 98)
            hasError && midiArtifacts.isNotEmpty() -> 100
            // Total failure stops at 95, not 100, alongside the Error status.
            hasError && midiArtifacts.isEmpty() -> 95
            else -> 100
        }
        val message = when {
            // A message appears only once all items are terminal and at least one has an error;
            // partial success gets its own wording.
            !terminal || !hasError -> null
            midiArtifacts.isNotEmpty() -> "部分 MIDI 生成失败，请重试或重新上传。"
            else -> "MIDI 生成失败，请重试或重新上传。"
        }
        return MidiPipelineAggregate(
            viewStatus = status,
            overallProgress = progress,
            processingItems = processingItems(items),
            resultArtifacts = midiArtifacts,
            errorMessage = message,
            isTerminal = terminal,
        )
    }

    /**
     * When an item has an error, its text replaces the status text in the row.
     */
    fun processingItems(items: List<MidiPipelineItemUi>): List<ProcessingItemUi> =
        items.map { item ->
            ProcessingItemUi(
                id = item.id,
                label = item.label,
                progress = item.progress,
                statusText = item.errorMessage ?: item.statusText,
            )
        }

    /**
     * Unknown stem values are dropped and duplicates removed. If nothing is left, including when
     * the list is null, the target is Vocals only.
     */
    fun targetStems(parent: JobDto): List<MidiStem> =
        parent.request.midiTargetStems
            .orEmpty()
            .mapNotNull { stem -> MidiStem.entries.firstOrNull { it.value == stem } }
            .distinct()
            .ifEmpty { listOf(MidiStem.Vocals) }

    // The first non-MIDI artifact found for each stem is kept.
    private fun sourceArtifactsByStem(artifacts: List<ArtifactDto>): Map<MidiStem, ArtifactDto> =
        artifacts
            .filterNot { ArtifactNamingPolicy.isMidiArtifact(it) }
            .mapNotNull { artifact -> ArtifactNamingPolicy.midiStemForArtifact(artifact)?.let { stem -> stem to artifact } }
            .distinctBy { it.first }
            .toMap()

    /**
     * For queued, progress is max(28, current) capped at 64. For running, each poll adds 4, with a
     * floor of 52 and a cap of 92 (52, 56, …, 92). For cancel_requested it is at least 28, and any
     * other status leaves it unchanged.
     */
    private fun nextProgress(status: String, currentProgress: Int): Int =
        when (status) {
            "queued" -> QUEUED_PROGRESS.coerceAtLeast(currentProgress).coerceAtMost(64)
            "running" -> (currentProgress + 4).coerceAtLeast(RUNNING_PROGRESS_FLOOR).coerceAtMost(MAX_RUNNING_PROGRESS)
            "cancel_requested" -> currentProgress.coerceAtLeast(QUEUED_PROGRESS)
            else -> currentProgress
        }

    /**
     * These progress values are shared by the item states above: 12 marks an item whose source is
     * found and which awaits submission.
     */
    const val SUBMITTING_PROGRESS = 12
    const val QUEUED_PROGRESS = 28
    const val RUNNING_PROGRESS_FLOOR = 52
    const val MAX_RUNNING_PROGRESS = 92
}
