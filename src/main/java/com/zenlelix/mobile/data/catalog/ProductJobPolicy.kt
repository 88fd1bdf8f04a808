/*
 * Sorts backend job records into app-level categories by matching their operation, request
 * purpose, pipeline stage and profile id strings. Predicate helpers find the parent and child jobs
 * of the harmony, chorus-gender, overlap and MIDI pipelines. The mapping functions build on these
 * helpers to pick a feature, a pro method or a harmony mode. Label functions turn the same raw
 * strings into display text and echo unknown values back, and nothing here holds mutable state.
 */
package com.zenlelix.mobile.data.catalog

import com.zenlelix.mobile.data.api.dto.JobDto

object ProductJobPolicy {
    /**
     * These are the statuses after which a job no longer changes. cancel_requested is not among
     * them, so a parent that is waiting to be cancelled is not terminal.
     */
    private val terminalStatuses = setOf("succeeded", "failed", "canceled")

    /**
     * Returns true only when the value equals the value of some MidiStem entry, so null never
     * matches.
     */
    fun isMidiStem(value: String?): Boolean = MidiStem.entries.any { it.value == value }

    fun featureIdForJob(job: JobDto): FeatureId {
        val profileId = job.request.profileId.orEmpty()

        // Branch order decides the result, and overlap jobs match first. A harmony parent maps to
        // Vocal only once it is terminal: a running parent falls through to the purpose check
        // below and gets Pro, then gets Vocal after it succeeds.
        return when {
            isOverlapPipelineChild(job) || isOverlapPipelineParent(job) -> FeatureId.Pro
            isTerminalHarmonyPipelineParent(job) -> FeatureId.Vocal
            isTerminalChorusGenderPipelineParent(job) -> FeatureId.Vocal
            job.operation == "separate" && job.request.purpose == "harmony_separation_pipeline" -> FeatureId.Pro
            job.operation == "separate" && job.request.purpose == "chorus_gender_pipeline" -> FeatureId.Pro
            job.operation == "separate" && profileId == "crosstalk_suppression" -> FeatureId.Pro
            job.operation == "separate" && profileId == "wind_separation" -> FeatureId.Pro
            job.operation == "separate" && profileId == "saxophone_separation" -> FeatureId.Pro
            job.operation == "separate" && job.request.purpose == "midi_pipeline" -> FeatureId.Midi
            job.operation == "transcribe_midi" -> FeatureId.Midi
            // Denoise jobs are split by profile: denoise_split counts as Pro, and any other
            // profile, including none, counts as Denoise.
            job.operation == "denoise" -> if (profileId == "denoise_split") FeatureId.Pro else FeatureId.Denoise
            // Plain separation picks the stem feature by profile, and an empty or unknown profile
            // yields Vocal.
            job.operation == "separate" -> when (profileId) {
                "multi_instrument_6stem" -> FeatureId.SixStems
                "multi_instrument" -> FeatureId.Stems
                else -> FeatureId.Vocal
            }
            else -> FeatureId.Vocal
        }
    }

    fun proMethodForJob(job: JobDto): ProMethodId {
        val profileId = job.request.profileId.orEmpty()

        // Unlike featureIdForJob, this ignores status, so a harmony parent maps to Harmony in any
        // state.
        return when {
            isOverlapPipelineChild(job) || isOverlapPipelineParent(job) -> ProMethodId.Overlap
            job.operation == "separate" && job.request.purpose == "harmony_separation_pipeline" -> ProMethodId.Harmony
            job.operation == "separate" && job.request.purpose == "chorus_gender_pipeline" -> ProMethodId.ChorusGender
            job.operation == "separate" && profileId == "crosstalk_suppression" -> ProMethodId.Crosstalk
            job.operation == "separate" && profileId == "wind_separation" -> ProMethodId.Wind
            job.operation == "separate" && profileId == "saxophone_separation" -> ProMethodId.Saxophone
            // Jobs that match no pro pattern, such as MIDI jobs or plain separation, fall back to
            // the catalog default.
            job.operation == "denoise" && profileId == "denoise_split" -> ProMethodId.Deep
            else -> ProductCatalog.defaultProMethod
        }
    }

    /**
     * Only the exact Extract value selects Extract; null or any other string gives Split.
     */
    fun harmonyModeForJob(job: JobDto): HarmonyMode = when (job.request.harmonyMode) {
        HarmonyMode.Extract.value -> HarmonyMode.Extract
        else -> HarmonyMode.Split
    }

    fun isHarmonyPipelineParent(job: JobDto): Boolean =
        job.operation == "separate" &&
            job.request.purpose == "harmony_separation_pipeline" &&
            job.request.pipelineStage == "parent"

    fun isHarmonyPipelineChild(job: JobDto): Boolean =
        job.operation == "separate" &&
            job.request.purpose == "harmony_separation_pipeline" &&
            job.request.pipelineStage == "child"

    fun isTerminalHarmonyPipelineParent(job: JobDto): Boolean =
        isHarmonyPipelineParent(job) && terminalStatuses.contains(job.status)

    fun isChorusGenderPipelineParent(job: JobDto): Boolean =
        job.operation == "separate" &&
            job.request.purpose == "chorus_gender_pipeline" &&
            job.request.pipelineStage == "parent"

    fun isChorusGenderPipelineChild(job: JobDto): Boolean =
        job.operation == "separate" &&
            job.request.purpose == "chorus_gender_pipeline" &&
            job.request.pipelineStage == "child"

    fun isTerminalChorusGenderPipelineParent(job: JobDto): Boolean =
        isChorusGenderPipelineParent(job) && terminalStatuses.contains(job.status)

    /**
     * Unlike the harmony and chorus checks, the overlap parent test ignores pipelineStage, and the
     * child test below relies on the operation alone.
     */
    fun isOverlapPipelineParent(job: JobDto): Boolean =
        job.operation == "separate" && job.request.purpose == "overlapping_voices_pipeline"

    fun isOverlapPipelineChild(job: JobDto): Boolean = job.operation == "separate_overlapping_voices"

    fun isMidiPipelineParent(job: JobDto): Boolean =
        job.operation == "separate" && job.request.purpose == "midi_pipeline"

    /**
     * A transcribe_midi job without a source job id does not count as a pipeline child.
     */
    fun isMidiPipelineChild(job: JobDto): Boolean =
        job.operation == "transcribe_midi" && job.request.sourceJobId != null

    /**
     * MIDI pipeline parents are left out here; only harmony, overlap and chorus-gender jobs count.
     */
    fun isPipelineParent(job: JobDto): Boolean =
        isHarmonyPipelineParent(job) || isOverlapPipelineParent(job) || isChorusGenderPipelineParent(job)

    fun isPipelineChild(job: JobDto): Boolean =
        isHarmonyPipelineChild(job) || isOverlapPipelineChild(job) || isChorusGenderPipelineChild(job)

    fun operationLabel(job: JobDto): String =
        operationLabel(job.operation, job.request.purpose, job.request.pipelineStage, job.request.profileId)

    /**
     * Returns a fixed label for each case, and branch order matters. For example, a separate job
     * with purpose midi_pipeline and profile wind_separation gets the wind label. An operation
     * that matches no case is returned as is.
     */
    fun operationLabel(
        operation: String,
        purpose: String? = null,
        pipelineStage: String? = null,
        profileId: String? = null,
    ): String = when {
        // Harmony and chorus jobs get a preparation label when the stage is parent; a child stage
        // or a missing stage gets the main label.
        operation == "separate" && purpose == "harmony_separation_pipeline" ->
            if (pipelineStage == "parent") "和声分离准备" else "和声分离"
        operation == "separate" && purpose == "chorus_gender_pipeline" ->
            if (pipelineStage == "parent") "合唱男女声分离准备" else "合唱男女声分离"
        operation == "separate" && profileId == "crosstalk_suppression" -> "漏音串音消除"
        operation == "separate" && profileId == "wind_separation" -> "管乐分离"
        operation == "separate" && profileId == "saxophone_separation" -> "萨克斯分离"
        operation == "separate" && purpose == "midi_pipeline" -> "MIDI 提取"
        operation == "separate" && purpose == "overlapping_voices_pipeline" -> "重叠人声分离"
        operation == "separate" -> "音轨分离"
        operation == "denoise" -> "音频清理"
        operation == "transcribe_midi" -> "MIDI 提取"
        operation == "separate_overlapping_voices" -> "重叠人声分离"
        else -> operation
    }

    fun statusLabel(status: String): String = when (status) {
        "queued" -> "排队中"
        "running" -> "处理中"
        "succeeded" -> "已完成"
        "failed" -> "处理失败"
        "canceled" -> "已取消"
        "cancel_requested" -> "取消中"
        else -> status
    }

    /**
     * Canceled shares Error with failed, while queued, cancel_requested and unknown statuses all
     * show as Queued.
     */
    fun viewStatusFromJob(job: JobDto): ViewStatus = when (job.status) {
        "succeeded" -> ViewStatus.Done
        "failed", "canceled" -> ViewStatus.Error
        "running" -> ViewStatus.Running
        else -> ViewStatus.Queued
    }
}
