/*
 * Tests HomeTaskCatalog in both directions. Forward, it goes from a task type or a
 * HomeTaskSelection to the upload route and track labels of its config. Backward, it goes from a
 * recorded JobDto to a selection. jobFor stands in for the backend by copying each route's fields
 * into the job it would record: a separate job for Separation, a denoise job for Denoise, and a
 * transcribe_midi job carrying the stem for UploadedMidi. The round-trip test needs this so a
 * selection's config can be compared with the config of the selection recovered from its job.
 */
package com.zenlelix.mobile.data.home

import com.zenlelix.mobile.data.api.dto.JobDto
import com.zenlelix.mobile.data.api.dto.RequestMetaDto
import com.zenlelix.mobile.data.catalog.FeatureId
import com.zenlelix.mobile.data.catalog.HarmonyMode
import com.zenlelix.mobile.data.catalog.MidiSourceMode
import com.zenlelix.mobile.data.catalog.MidiStem
import com.zenlelix.mobile.data.catalog.ProMethodId
import com.zenlelix.mobile.data.home.HomeUploadRoute.Denoise
import com.zenlelix.mobile.data.home.HomeUploadRoute.Separation
import com.zenlelix.mobile.data.home.HomeUploadRoute.UploadedMidi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class HomeTaskCatalogTest {
    /** The job the backend records for an upload sent along [route]. */
    private fun jobFor(route: HomeUploadRoute, status: String = "queued") = when (route) {
        is Separation -> JobDto(
            "j", "separate", status,
            request = RequestMetaDto(
                profileId = route.profileId,
                purpose = route.purpose,
                midiTargetStems = route.midiTargetStems,
                speakerCount = route.speakerCount,
                harmonyMode = route.harmonyMode,
            ),
        )
        is Denoise -> JobDto("j", "denoise", status, request = RequestMetaDto(profileId = route.profileId))
        is UploadedMidi -> JobDto("j", "transcribe_midi", status, request = RequestMetaDto(stem = route.stem))
    }

    @Test
    fun everyTaskTypeHasItsUploadRoute() {
        // Every pro method except Deep travels as a Separation. Deep uses the Denoise route with
        // the denoise_split profile. The default Midi task separates with the 6-stem profile and
        // targets vocals only.
        val expected = mapOf(
            HomeTaskType.Vocal to Separation("vocal_background"),
            HomeTaskType.Stems to Separation("multi_instrument"),
            HomeTaskType.SixStems to Separation("multi_instrument_6stem"),
            HomeTaskType.Midi to Separation("multi_instrument_6stem", purpose = "midi_pipeline", midiTargetStems = listOf("vocals")),
            HomeTaskType.Denoise to Denoise("denoise"),
            HomeTaskType.Overlap to Separation("vocal_background", purpose = "overlapping_voices_pipeline", speakerCount = 2),
            HomeTaskType.Harmony to Separation("vocal_background", purpose = "harmony_separation_pipeline", harmonyMode = "split"),
            HomeTaskType.ChorusGender to Separation("vocal_background", purpose = "chorus_gender_pipeline"),
            HomeTaskType.Crosstalk to Separation("crosstalk_suppression"),
            HomeTaskType.Wind to Separation("wind_separation"),
            HomeTaskType.Saxophone to Separation("saxophone_separation"),
            HomeTaskType.Deep to Denoise("denoise_split"),
        )
        // Compared as sets, so this checks that every enum entry is present but not the order.
        assertEquals(HomeTaskType.entries.toSet(), HomeTaskCatalog.taskTypes.toSet())
        HomeTaskCatalog.taskTypes.forEach { type ->
            val config = HomeTaskCatalog.config(type)
            assertEquals(type, config.type)
            // The type name is the failure message, so a mismatch names the task that went wrong.
            assertEquals(type.name, expected.getValue(type), config.uploadRoute)
        }
    }

    @Test
    fun harmonyModeAndMidiStemsShapeTheRoute() {
        // Extract mode sends "extract" and yields a single track label.
        val extract = HomeTaskCatalog.config(HomeTaskSelection(FeatureId.Pro, ProMethodId.Harmony, HarmonyMode.Extract))
        assertEquals("extract", (extract.uploadRoute as Separation).harmonyMode)
        assertEquals(listOf("和声"), extract.tracks)
        // The harmony mode is sent for Harmony only.
        assertNull((HomeTaskCatalog.config(HomeTaskSelection(FeatureId.Pro, ProMethodId.ChorusGender, HarmonyMode.Extract)).uploadRoute as Separation).harmonyMode)

        // The duplicate Bass is dropped and first-seen order is kept: [Bass, Vocals, Bass] becomes
        // ["bass", "vocals"], with one track label for each.
        val song = HomeTaskCatalog.config(HomeTaskSelection(FeatureId.Midi, midiStems = listOf(MidiStem.Bass, MidiStem.Vocals, MidiStem.Bass)))
        assertEquals(listOf("bass", "vocals"), (song.uploadRoute as Separation).midiTargetStems)
        assertEquals(listOf("贝斯 MIDI", "人声 MIDI"), song.tracks)
        // SingleStem sends only the first chosen stem, as an UploadedMidi route, so [Drums, Bass]
        // becomes "drums". With no stems chosen it falls back to "vocals".
        val single = HomeTaskSelection(FeatureId.Midi, midiSourceMode = MidiSourceMode.SingleStem, midiStems = listOf(MidiStem.Drums, MidiStem.Bass))
        assertEquals(UploadedMidi("drums"), HomeTaskCatalog.config(single).uploadRoute)
        assertEquals(UploadedMidi("vocals"), HomeTaskCatalog.config(single.copy(midiStems = emptyList())).uploadRoute)
    }

    @Test
    fun aSubmittedJobResolvesBackToTheSelectionThatSentIt() {
        // Covers the default selection of every task type plus three non-default ones:
        // extract-mode harmony, a multi-stem MIDI choice and a single-stem MIDI choice.
        val selections = HomeTaskCatalog.taskTypes.map(HomeTaskCatalog::selectionForType) + listOf(
            HomeTaskSelection(FeatureId.Pro, ProMethodId.Harmony, HarmonyMode.Extract),
            HomeTaskSelection(FeatureId.Midi, midiStems = listOf(MidiStem.Piano, MidiStem.Drums)),
            HomeTaskSelection(FeatureId.Midi, midiSourceMode = MidiSourceMode.SingleStem, midiStems = listOf(MidiStem.Guitar)),
        )
        selections.forEach { selection ->
            val config = HomeTaskCatalog.config(selection)
            val resumed = HomeTaskCatalog.selectionForJob(jobFor(config.uploadRoute))
            // Configs are compared rather than selections, so any selection field that does not
            // change the config may differ after the round trip.
            assertEquals(selection.toString(), config, HomeTaskCatalog.config(resumed))
        }
    }

    @Test
    fun selectionForJobRules() {
        // A succeeded harmony parent. By default the catalog keeps it as Pro; passing false gives
        // the finished-parent reading of Vocal.
        val finishedHarmonyParent = JobDto(
            "j", "separate", "succeeded",
            request = RequestMetaDto(profileId = "vocal_background", purpose = "harmony_separation_pipeline", pipelineStage = "parent"),
        )
        assertEquals(FeatureId.Pro, HomeTaskCatalog.selectionForJob(finishedHarmonyParent).featureId)
        assertEquals(FeatureId.Vocal, HomeTaskCatalog.selectionForJob(finishedHarmonyParent, keepPipelineParentAsPro = false).featureId)

        // Builds a queued midi_pipeline job with the given target list and single stem.
        fun midiStems(stems: List<String>?, stem: String?) =
            HomeTaskCatalog.selectionForJob(JobDto("j", "separate", "queued", request = RequestMetaDto(purpose = "midi_pipeline", midiTargetStems = stems, stem = stem)))
        // Unknown stems are dropped; an empty list still wins over the single stem and means vocals.
        assertEquals(listOf(MidiStem.Bass, MidiStem.Drums), midiStems(listOf("bass", "kazoo", "drums"), null).midiStems)
        assertEquals(listOf(MidiStem.Vocals), midiStems(emptyList(), "bass").midiStems)
        // With no target list, the single stem is used and the selection switches to SingleStem
        // mode.
        val fromStem = midiStems(null, "guitar")
        assertEquals(MidiSourceMode.SingleStem to listOf(MidiStem.Guitar), fromStem.midiSourceMode to fromStem.midiStems)
    }

    @Test
    fun onlyMidiValidatesAsAudioOnly() {
        // For task types, only Midi refuses a video file.
        HomeTaskCatalog.taskTypes.forEach { type ->
            val video = HomeTaskCatalog.validateFilename("a.mkv", type)
            if (type == HomeTaskType.Midi) assertNotNull(video) else assertNull(type.name, video)
        }
        // The selection overload follows the same rule: the Midi feature refuses video, while Pro
        // with Deep accepts it.
        assertNotNull(HomeTaskCatalog.validateFilename("a.mkv", HomeTaskSelection(FeatureId.Midi)))
        assertNull(HomeTaskCatalog.validateFilename("a.mkv", HomeTaskSelection(FeatureId.Pro, ProMethodId.Deep)))
    }
}
