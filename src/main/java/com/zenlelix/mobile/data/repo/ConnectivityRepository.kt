/*
 * Wraps the API client for job work: loading presets and recent jobs together, reading, listing,
 * cancelling and reprocessing jobs, and creating child jobs. Each method forwards to a single
 * client call, except loadSnapshot, which combines two calls.
 */
package com.zenlelix.mobile.data.repo

import com.zenlelix.mobile.data.api.ZenlelixApiClient
import com.zenlelix.mobile.data.api.dto.JobDto

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class ConnectivityRepository(
    private val api: ZenlelixApiClient,
) {
    /**
     * Both requests run at the same time inside coroutineScope. If either one throws, the other is
     * cancelled and the exception propagates, so a partial snapshot is never returned.
     */
    suspend fun loadSnapshot(limit: Int = 5): ConnectivitySnapshot = coroutineScope {
        val presetsDeferred = async { api.getOperationPresets() }
        val jobsDeferred = async { api.listJobs(limit) }

        ConnectivitySnapshot(
            presets = presetsDeferred.await(),
            jobs = jobsDeferred.await(),
        )
    }

    suspend fun getJob(jobId: String): JobDto = api.getJob(jobId)

    suspend fun listJobs(limit: Int = 50): List<JobDto> = api.listJobs(limit)

    suspend fun cancelJob(jobId: String): JobDto = api.cancelJob(jobId)

    suspend fun reprocessJob(jobId: String): JobDto = api.reprocessJob(jobId)

    suspend fun createMidiJob(jobId: String, artifactName: String, stem: String): JobDto =
        api.createMidiJob(jobId, artifactName, stem)

    /**
     * The plan's kind chooses the endpoint. Only Harmony supplies its own mode, while the other
     * kinds send only the parent id and the artifact name.
     */
    suspend fun createPipelineChild(plan: PipelineHandoffPlan.Submit): JobDto = when (val kind = plan.kind) {
        is PipelineChildKind.Harmony -> api.createHarmonyJob(
            plan.parentJobId,
            plan.artifactName,
            kind.mode,
        )
        PipelineChildKind.Overlap -> api.createOverlappingVoicesJob(
            plan.parentJobId,
            plan.artifactName,
            2,
        )
        PipelineChildKind.ChorusGender -> api.createChorusGenderJob(
            plan.parentJobId,
            plan.artifactName,
        )
    }
}
