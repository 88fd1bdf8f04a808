/*
 * Builds and advances the display state for generating a MIDI file from one result artifact. idle
 * creates the starting state and submitting marks it running; after that, fromJob folds each
 * polled child-job status into the existing state. afterSubmitFailure and afterPollFailure turn
 * errors into terminal retry states. Each call takes the previous ArtifactMidiActionUi and returns
 * a copy, so progress and the poll-failure count carry over from one step to the next.
 */
package com.zenlelix.mobile.ui.home

import com.zenlelix.mobile.data.api.dto.JobDto
import com.zenlelix.mobile.data.catalog.MidiStem

object ArtifactMidiActionPresentation {
    /**
     * These are progress values on the same scale that a succeeded job sets to 100.
     */
    const val SUBMITTING_PROGRESS = 12
    const val QUEUED_PROGRESS = 28
    const val RUNNING_PROGRESS_FLOOR = 52
    const val MAX_RUNNING_PROGRESS = 92
    /**
     * Consecutive poll failures allowed before giving up; any status applied through fromJob
     * resets the count to 0.
     */
    private const val MIDI_POLL_FAILURE_LIMIT = 3

    /**
     * Returns null when the artifact has no MIDI stem, cannot generate MIDI, or has a blank source
     * job id, so no action is offered.
     */
    fun idle(artifact: ResultArtifactUi): ArtifactMidiActionUi? {
        val stem = artifact.midiStem ?: return null
        if (!artifact.canGenerateMidi || artifact.sourceJobId.isBlank()) return null
        return ArtifactMidiActionUi(
            artifactId = artifact.id,
            parentJobId = artifact.sourceJobId,
            artifactName = artifact.filename,
            stem = stem,
            buttonLabel = "生成 MIDI",
            statusText = null,
            progress = null,
            isRunning = false,
            isTerminal = false,
        )
    }

    /**
     * Shares idle's null conditions and starts the progress at 12.
     */
    fun submitting(artifact: ResultArtifactUi): ArtifactMidiActionUi? =
        idle(artifact)?.copy(
            buttonLabel = "提交中",
            statusText = "MIDI 提交中",
            progress = SUBMITTING_PROGRESS,
            isRunning = true,
        )

    fun fromJob(action: ArtifactMidiActionUi, job: JobDto): ArtifactMidiActionUi {
        // Progress is worked out before the status branches; a null previous progress, as left by
        // a terminal state, restarts from 12.
        val progress = nextProgress(job.status, action.progress ?: SUBMITTING_PROGRESS)
        if (job.status == "succeeded") {
            // A succeeded job that produced no MIDI artifact among its results is still shown as a
            // terminal retry state rather than a download.
            val artifact = HomeJobPresentation.resultArtifacts(job).firstOrNull { it.isMidi }
            if (artifact == null) {
                return action.copy(
                    childJobId = job.id,
                    buttonLabel = "重试 MIDI",
                    statusText = "MIDI 文件未生成，请重试。",
                    progress = null,
                    resultArtifact = null,
                    errorMessage = "MIDI 文件未生成，请重试。",
                    isRunning = false,
                    isTerminal = true,
                    pollFailures = 0,
                )
            }
            return action.copy(
                childJobId = job.id,
                buttonLabel = "下载 MIDI",
                statusText = "MIDI 已生成，可下载。",
                progress = 100,
                resultArtifact = artifact,
                errorMessage = null,
                isRunning = false,
                isTerminal = true,
                pollFailures = 0,
            )
        }
        if (job.status == "failed") {
            // A missing or blank error message falls back to the default failure text.
            val message = job.error?.message?.takeIf(String::isNotBlank) ?: "MIDI 生成失败，请重试。"
            return action.copy(
                childJobId = job.id,
                buttonLabel = "重试 MIDI",
                statusText = message,
                progress = null,
                resultArtifact = null,
                errorMessage = job.error?.message?.takeIf(String::isNotBlank) ?: "MIDI 生成失败，请重试。",
                isRunning = false,
                isTerminal = true,
                pollFailures = 0,
            )
        }
        if (job.status == "canceled") {
            return action.copy(
                childJobId = job.id,
                buttonLabel = "重试 MIDI",
                statusText = "MIDI 任务已取消。",
                progress = null,
                resultArtifact = null,
                errorMessage = "MIDI 任务已取消。",
                isRunning = false,
                isTerminal = true,
                pollFailures = 0,
            )
        }
        // Any status not handled above, including unknown ones, stays non-terminal and running;
        // unknown statuses are labelled as queued.
        return action.copy(
            childJobId = job.id,
            buttonLabel = when (job.status) {
                "running" -> "生成中"
                "cancel_requested" -> "取消中"
                else -> "队列中"
            },
            statusText = when (job.status) {
                "queued" -> "MIDI 队列中"
                "running" -> "MIDI 生成中"
                "cancel_requested" -> "MIDI 取消中"
                else -> "MIDI 队列中"
            },
            progress = progress,
            resultArtifact = null,
            errorMessage = null,
            isRunning = true,
            isTerminal = false,
            pollFailures = 0,
        )
    }

    /**
     * Keeps whatever childJobId the action already had and sets the given message as both status
     * text and error.
     */
    fun afterSubmitFailure(action: ArtifactMidiActionUi, message: String): ArtifactMidiActionUi =
        action.copy(
            buttonLabel = "重试 MIDI",
            statusText = message,
            progress = null,
            resultArtifact = null,
            isRunning = false,
            isTerminal = true,
            errorMessage = message,
            pollFailures = 0,
        )

    /**
     * With a limit of 3, the first two failures only raise the counter and leave the visible state
     * unchanged. The third failure produces a terminal retry state and keeps the count at 3.
     */
    fun afterPollFailure(action: ArtifactMidiActionUi): ArtifactMidiActionUi {
        val updatedFailures = action.pollFailures + 1
        if (updatedFailures < MIDI_POLL_FAILURE_LIMIT) {
            return action.copy(pollFailures = updatedFailures)
        }
        return action.copy(
            buttonLabel = "重试 MIDI",
            statusText = "MIDI 状态刷新失败，请重试。",
            progress = null,
            resultArtifact = null,
            isRunning = false,
            isTerminal = true,
            errorMessage = "MIDI 状态刷新失败，请重试。",
            pollFailures = updatedFailures,
        )
    }

    /**
     * Queued clamps progress into 28..64. Running adds 4, then clamps into 52..92. For example, 12
     * becomes 52, then 56, and reaches 92 after ten more running polls. cancel_requested only
     * raises progress to at least 28, and any other status leaves it unchanged.
     */
    private fun nextProgress(status: String, currentProgress: Int): Int =
        when (status) {
            "queued" -> currentProgress.coerceAtLeast(QUEUED_PROGRESS).coerceAtMost(64)
            "running" -> (currentProgress + 4).coerceAtLeast(RUNNING_PROGRESS_FLOOR)
                .coerceAtMost(MAX_RUNNING_PROGRESS)
            "cancel_requested" -> currentProgress.coerceAtLeast(QUEUED_PROGRESS)
            else -> currentProgress
        }

}
