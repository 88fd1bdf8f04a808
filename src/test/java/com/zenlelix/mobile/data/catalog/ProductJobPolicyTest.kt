/*
 * Checks how ProductJobPolicy reads a backend JobDto back into a feature, a pro method and a
 * harmony mode. Only the operation, the status and the request metadata are consulted. The job
 * helper builds a queued separate job with id "j" and no metadata by default, so each case sets
 * only the fields it depends on. recognised pairs featureIdForJob with proMethodForJob so that one
 * assertion covers both answers.
 */
package com.zenlelix.mobile.data.catalog

import com.zenlelix.mobile.data.api.dto.JobDto
import com.zenlelix.mobile.data.api.dto.RequestMetaDto
import org.junit.Assert.assertEquals
import org.junit.Test

class ProductJobPolicyTest {
    private fun job(
        operation: String = "separate",
        status: String = "queued",
        profileId: String? = null,
        purpose: String? = null,
        stage: String? = null,
        harmonyMode: String? = null,
    ) = JobDto(
        id = "j",
        operation = operation,
        status = status,
        request = RequestMetaDto(profileId = profileId, purpose = purpose, pipelineStage = stage, harmonyMode = harmonyMode),
    )

    private fun recognised(job: JobDto) = ProductJobPolicy.featureIdForJob(job) to ProductJobPolicy.proMethodForJob(job)

    @Test
    fun recognisesFeatureAndProMethodFromOperationPurposeAndProfile() {
        // Plain features still report Overlap as their method. A midi_pipeline purpose outranks
        // the 6-stem profile. With an unrecognised operation, the wind profile is not consulted
        // and the job falls back to Vocal with Overlap.
        val cases = listOf(
            job(profileId = "vocal_background") to (FeatureId.Vocal to ProMethodId.Overlap),
            job(profileId = "multi_instrument") to (FeatureId.Stems to ProMethodId.Overlap),
            job(profileId = "multi_instrument_6stem") to (FeatureId.SixStems to ProMethodId.Overlap),
            job(operation = "denoise", profileId = "denoise") to (FeatureId.Denoise to ProMethodId.Overlap),
            job(operation = "denoise", profileId = "denoise_split") to (FeatureId.Pro to ProMethodId.Deep),
            job(operation = "transcribe_midi") to (FeatureId.Midi to ProMethodId.Overlap),
            job(profileId = "multi_instrument_6stem", purpose = "midi_pipeline") to (FeatureId.Midi to ProMethodId.Overlap),
            job(purpose = "overlapping_voices_pipeline") to (FeatureId.Pro to ProMethodId.Overlap),
            job(operation = "separate_overlapping_voices") to (FeatureId.Pro to ProMethodId.Overlap),
            job(purpose = "harmony_separation_pipeline") to (FeatureId.Pro to ProMethodId.Harmony),
            job(purpose = "chorus_gender_pipeline", stage = "child") to (FeatureId.Pro to ProMethodId.ChorusGender),
            job(profileId = "crosstalk_suppression") to (FeatureId.Pro to ProMethodId.Crosstalk),
            job(profileId = "wind_separation") to (FeatureId.Pro to ProMethodId.Wind),
            job(profileId = "saxophone_separation") to (FeatureId.Pro to ProMethodId.Saxophone),
            job(operation = "something_new", profileId = "wind_separation") to (FeatureId.Vocal to ProMethodId.Overlap),
        )
        // The request's toString is the failure message, so a failing case names the metadata that
        // produced it.
        cases.forEach { (job, expected) -> assertEquals(job.request.toString(), expected, recognised(job)) }
    }

    @Test
    fun precedenceBetweenPipelineProfileAndStatusRules() {
        // An overlap pipeline wins over a pro profile.
        assertEquals(FeatureId.Pro to ProMethodId.Overlap, recognised(job(profileId = "wind_separation", purpose = "overlapping_voices_pipeline")))
        // A pro profile wins over the MIDI purpose.
        assertEquals(FeatureId.Pro to ProMethodId.Wind, recognised(job(profileId = "wind_separation", purpose = "midi_pipeline")))
        // Harmony and chorus-gender parents read as Vocal once finished, Pro while still running.
        listOf("harmony_separation_pipeline" to ProMethodId.Harmony, "chorus_gender_pipeline" to ProMethodId.ChorusGender).forEach { (purpose, method) ->
            listOf("succeeded", "failed", "canceled").forEach { status ->
                assertEquals(FeatureId.Vocal to method, recognised(job(status = status, purpose = purpose, stage = "parent")))
            }
            // cancel_requested is not yet a finished status, so the parent is still read as Pro.
            assertEquals(FeatureId.Pro to method, recognised(job(status = "cancel_requested", purpose = purpose, stage = "parent")))
            // Only the parent stage switches to Vocal; a child stays Pro even after it succeeds.
            assertEquals(FeatureId.Pro to method, recognised(job(status = "succeeded", purpose = purpose, stage = "child")))
        }
    }

    @Test
    fun harmonyModeIsExtractOnlyWhenTheRequestSaysSo() {
        // Extract is returned only for the literal "extract"; a missing mode defaults to Split.
        assertEquals(HarmonyMode.Extract, ProductJobPolicy.harmonyModeForJob(job(harmonyMode = "extract")))
        assertEquals(HarmonyMode.Split, ProductJobPolicy.harmonyModeForJob(job(harmonyMode = null)))
    }
}
