/*
 * Decides whether a pipeline parent job should pass its vocals result on to a child job, and of
 * which kind. plan first locates the vocals artifact, returning CannotContinue if none exists. It
 * then branches on the parent's pipeline type to build a Submit plan. findExistingChild lets
 * callers find a child already created for the same parent in a job list.
 */
package com.zenlelix.mobile.data.repo

import com.zenlelix.mobile.data.api.dto.ArtifactDto
import com.zenlelix.mobile.data.api.dto.JobDto
import com.zenlelix.mobile.data.catalog.ArtifactNamingPolicy
import com.zenlelix.mobile.data.catalog.ProductJobPolicy

object PipelineHandoffPlanner {
    /**
     * Returns the first pipeline child whose request names this parent's id as its source, or
     * null; with several matches, list order decides.
     */
    fun findExistingChild(parent: JobDto, jobs: List<JobDto>): JobDto? =
        jobs.firstOrNull { candidate ->
            ProductJobPolicy.isPipelineChild(candidate) && candidate.request.sourceJobId == parent.id
        }

    fun plan(parent: JobDto): PipelineHandoffPlan? {
        // Null means no handoff applies at all, unlike CannotContinue, which marks a pipeline
        // parent that lacks the input it needs.
        if (!ProductJobPolicy.isPipelineParent(parent)) return null
        val vocals = vocalsSourceArtifact(parent.artifacts) ?: return PipelineHandoffPlan.CannotContinue(
            "未找到可继续分离的人声结果，请重新上传后再试。",
        )
        return when {
            ProductJobPolicy.isOverlapPipelineParent(parent) -> PipelineHandoffPlan.Submit(
                parentJobId = parent.id,
                artifactName = vocals.filename,
                kind = PipelineChildKind.Overlap,
            )

            ProductJobPolicy.isHarmonyPipelineParent(parent) -> {
                val mode = parent.request.harmonyMode
                // Only these two modes are accepted; a null or any other value yields
                // CannotContinue instead of a child submission.
                if (mode == "split" || mode == "extract") {
                    PipelineHandoffPlan.Submit(
                        parentJobId = parent.id,
                        artifactName = vocals.filename,
                        kind = PipelineChildKind.Harmony(mode),
                    )
                } else {
                    PipelineHandoffPlan.CannotContinue("和声分离任务缺少输出方式，请重新上传后再试。")
                }
            }

            ProductJobPolicy.isChorusGenderPipelineParent(parent) -> PipelineHandoffPlan.Submit(
                parentJobId = parent.id,
                artifactName = vocals.filename,
                kind = PipelineChildKind.ChorusGender,
            )

            else -> null
        }
    }

    /**
     * Prefers an artifact whose MIDI stem resolves to vocals, then falls back to a label or
     * filename match; null if neither matches.
     */
    private fun vocalsSourceArtifact(artifacts: List<ArtifactDto>) =
        artifacts.firstOrNull { ArtifactNamingPolicy.midiStemForArtifact(it)?.value == "vocals" }
            ?: artifacts.firstOrNull { it.displayLabel.contains("人声") || it.filename.contains("人声") }
}
