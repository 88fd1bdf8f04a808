/*
 * Turns a user's choice of home task into the configuration the upload screen needs, and back
 * again. A choice travels as a HomeTaskSelection (feature plus Pro method, harmony mode and MIDI
 * options) or as the flat HomeTaskType, and typeFor and selectionForType convert between the two.
 * config sends a selection to one of three builders, for Pro, MIDI or a plain feature, and each
 * reads titles, tracks and profile ids from ProductCatalog to build a HomeUploadRoute.
 * selectionForJob rebuilds a selection from a stored JobDto so that an earlier job can be shown
 * again. The object holds no mutable state, so calls may come in any order.
 */
package com.zenlelix.mobile.data.home

import com.zenlelix.mobile.data.api.dto.JobDto
import com.zenlelix.mobile.data.catalog.FeatureId
import com.zenlelix.mobile.data.catalog.MediaInputPolicy
import com.zenlelix.mobile.data.catalog.MidiSourceMode
import com.zenlelix.mobile.data.catalog.MidiStem
import com.zenlelix.mobile.data.catalog.ProMethod
import com.zenlelix.mobile.data.catalog.ProMethodId
import com.zenlelix.mobile.data.catalog.ProductCatalog
import com.zenlelix.mobile.data.catalog.ProductJobPolicy
import com.zenlelix.mobile.data.catalog.ProductOperation
import kotlin.enums.EnumEntries

object HomeTaskCatalog {
    val featureTabs: List<FeatureId> = ProductCatalog.tabOrder
    val proMethods: List<ProMethod> = ProductCatalog.proMethods
    val midiStems: EnumEntries<MidiStem> = ProductCatalog.midiStemOptions
    /**
     * Fixes the order in which byValue searches; it lists twelve types, one for each branch of
     * selectionForType.
     */
    val taskTypes: List<HomeTaskType> = listOf(
        HomeTaskType.Vocal,
        HomeTaskType.Stems,
        HomeTaskType.SixStems,
        HomeTaskType.Midi,
        HomeTaskType.Denoise,
        HomeTaskType.Overlap,
        HomeTaskType.Harmony,
        HomeTaskType.ChorusGender,
        HomeTaskType.Crosstalk,
        HomeTaskType.Wind,
        HomeTaskType.Saxophone,
        HomeTaskType.Deep,
    )

    /**
     * A flat type is first widened to a full selection, so the other selection fields keep their
     * HomeTaskSelection defaults.
     */
    fun config(type: HomeTaskType): HomeTaskConfig = config(selectionForType(type))

    fun config(selection: HomeTaskSelection): HomeTaskConfig =
        when (selection.featureId) {
            FeatureId.Pro -> proConfig(selection)
            FeatureId.Midi -> midiConfig(selection)
            else -> featureConfig(selection.featureId)
        }

    /**
     * A null or unmatched value falls back to Vocal and never throws, so an unknown stored value
     * opens the Vocal task.
     */
    fun byValue(value: String?): HomeTaskType =
        taskTypes.firstOrNull { it.value == value } ?: HomeTaskType.Vocal

    /**
     * For the twelve types this is the inverse of selectionForType, so a round trip returns the
     * same type.
     */
    fun typeFor(selection: HomeTaskSelection): HomeTaskType =
        when (selection.featureId) {
            FeatureId.Pro -> when (selection.proMethodId) {
                ProMethodId.Overlap -> HomeTaskType.Overlap
                ProMethodId.Harmony -> HomeTaskType.Harmony
                ProMethodId.ChorusGender -> HomeTaskType.ChorusGender
                ProMethodId.Crosstalk -> HomeTaskType.Crosstalk
                ProMethodId.Wind -> HomeTaskType.Wind
                ProMethodId.Saxophone -> HomeTaskType.Saxophone
                ProMethodId.Deep -> HomeTaskType.Deep
            }
            FeatureId.Midi -> HomeTaskType.Midi
            FeatureId.Vocal -> HomeTaskType.Vocal
            FeatureId.Stems -> HomeTaskType.Stems
            FeatureId.SixStems -> HomeTaskType.SixStems
            FeatureId.Denoise -> HomeTaskType.Denoise
        }

    fun selectionForType(type: HomeTaskType): HomeTaskSelection =
        when (type) {
            HomeTaskType.Vocal -> HomeTaskSelection(FeatureId.Vocal)
            HomeTaskType.Stems -> HomeTaskSelection(FeatureId.Stems)
            HomeTaskType.SixStems -> HomeTaskSelection(FeatureId.SixStems)
            HomeTaskType.Midi -> HomeTaskSelection(FeatureId.Midi)
            HomeTaskType.Denoise -> HomeTaskSelection(FeatureId.Denoise)
            HomeTaskType.Overlap -> HomeTaskSelection(FeatureId.Pro, ProMethodId.Overlap)
            HomeTaskType.Harmony -> HomeTaskSelection(FeatureId.Pro, ProMethodId.Harmony)
            HomeTaskType.ChorusGender -> HomeTaskSelection(FeatureId.Pro, ProMethodId.ChorusGender)
            HomeTaskType.Crosstalk -> HomeTaskSelection(FeatureId.Pro, ProMethodId.Crosstalk)
            HomeTaskType.Wind -> HomeTaskSelection(FeatureId.Pro, ProMethodId.Wind)
            HomeTaskType.Saxophone -> HomeTaskSelection(FeatureId.Pro, ProMethodId.Saxophone)
            HomeTaskType.Deep -> HomeTaskSelection(FeatureId.Pro, ProMethodId.Deep)
        }

    fun selectionForJob(
        job: JobDto,
        keepPipelineParentAsPro: Boolean = true,
    ): HomeTaskSelection {
        // With the flag set, a pipeline parent job is shown under Pro whatever feature its own
        // fields point to; passing false uses the job's own feature id.
        val featureId = if (keepPipelineParentAsPro && ProductJobPolicy.isPipelineParent(job)) FeatureId.Pro else ProductJobPolicy.featureIdForJob(job)
        return HomeTaskSelection(
            featureId = featureId,
            proMethodId = ProductJobPolicy.proMethodForJob(job),
            harmonyMode = ProductJobPolicy.harmonyModeForJob(job),
            midiSourceMode = if (job.request.stem != null || job.operation == "transcribe_midi") MidiSourceMode.SingleStem else MidiSourceMode.CompleteSong,
            midiStems = midiStemsForJob(job),
        )
    }

    /**
     * Filename rules only tell MIDI apart from everything else, so Stems, Denoise and every Pro
     * method are checked as Vocal.
     */
    fun validationFeature(type: HomeTaskType): FeatureId =
        if (type == HomeTaskType.Midi) FeatureId.Midi else FeatureId.Vocal

    fun validationFeature(selection: HomeTaskSelection): FeatureId =
        if (selection.featureId == FeatureId.Midi) FeatureId.Midi else FeatureId.Vocal

    fun validateFilename(fileName: String, type: HomeTaskType): String? =
        MediaInputPolicy.validateFilenameForFeature(fileName, validationFeature(type))

    fun validateFilename(fileName: String, selection: HomeTaskSelection): String? =
        MediaInputPolicy.validateFilenameForFeature(fileName, validationFeature(selection))

    private fun featureConfig(featureId: FeatureId): HomeTaskConfig {
        val feature = ProductCatalog.feature(featureId)
        val type = typeFor(HomeTaskSelection(featureId))
        val route = when (feature.operation) {
            // A missing profile id becomes an empty string here and in the Denoise branch below.
            ProductOperation.Separate -> HomeUploadRoute.Separation(feature.profileId.orEmpty())
            ProductOperation.Denoise -> HomeUploadRoute.Denoise(feature.profileId ?: "")
            // A plain feature with a MIDI operation always targets the vocals stem.
            ProductOperation.Midi -> HomeUploadRoute.UploadedMidi(MidiStem.Vocals.value)
        }
        return HomeTaskConfig(
            type = type,
            featureId = featureId,
            label = feature.title,
            description = feature.description,
            cta = feature.cta,
            tracks = feature.tracks.map { it.label },
            uploadRoute = route,
        )
    }

    private fun proConfig(selection: HomeTaskSelection): HomeTaskConfig {
        val method = ProductCatalog.proMethodById(selection.proMethodId)
        val feature = ProductCatalog.proFeatureConfig(selection.proMethodId, selection.harmonyMode)
        val route = when (feature.operation) {
            ProductOperation.Separate -> HomeUploadRoute.Separation(
                profileId = feature.profileId.orEmpty(),
                purpose = feature.pipelinePurpose,
                speakerCount = if (selection.proMethodId == ProMethodId.Overlap) 2 else null,
                harmonyMode = if (selection.proMethodId == ProMethodId.Harmony) feature.harmonyMode?.value ?: selection.harmonyMode.value else null,
            )
            ProductOperation.Denoise -> HomeUploadRoute.Denoise(feature.profileId ?: "")
            ProductOperation.Midi -> HomeUploadRoute.UploadedMidi(MidiStem.Vocals.value)
        }
        return HomeTaskConfig(
            type = typeFor(selection),
            featureId = FeatureId.Pro,
            label = method.title,
            description = feature.description,
            cta = feature.cta,
            tracks = feature.tracks.map { it.label },
            uploadRoute = route,
        )
    }

    private fun midiConfig(selection: HomeTaskSelection): HomeTaskConfig {
        val feature = ProductCatalog.feature(FeatureId.Midi)
        val stems = normalizedMidiStems(selection)
        val route = when (selection.midiSourceMode) {
            // A complete song is first split by the six stem profile under the midi_pipeline
            // purpose, with every chosen stem passed on as a MIDI target.
            MidiSourceMode.CompleteSong -> HomeUploadRoute.Separation(
                profileId = "multi_instrument_6stem",
                purpose = "midi_pipeline",
                midiTargetStems = stems.map { it.value },
            )
            // first() cannot fail because normalizedMidiStems never returns an empty list.
            MidiSourceMode.SingleStem -> HomeUploadRoute.UploadedMidi(stems.first().value)
        }
        return HomeTaskConfig(
            type = HomeTaskType.Midi,
            featureId = FeatureId.Midi,
            label = feature.title,
            description = feature.description,
            cta = feature.cta,
            tracks = stems.map { "${it.label} MIDI" },
            uploadRoute = route,
        )
    }

    /**
     * Removes duplicates and falls back to Vocals when nothing is chosen. SingleStem mode then
     * keeps only the first stem, so a choice of Vocals, Vocals and some stem B becomes Vocals and
     * B, or only Vocals in single mode.
     */
    private fun normalizedMidiStems(selection: HomeTaskSelection): List<MidiStem> {
        val stems = selection.midiStems.distinct().ifEmpty { listOf(MidiStem.Vocals) }
        return if (selection.midiSourceMode == MidiSourceMode.SingleStem) listOf(stems.first()) else stems
    }

    private fun midiStemsForJob(job: JobDto): List<MidiStem> {
        // A non-null midiTargetStems takes precedence even when it is empty, and in that case
        // request.stem is never consulted.
        val stems = job.request.midiTargetStems ?: listOfNotNull(job.request.stem)
        // Strings that match no known stem are dropped, and an empty result becomes Vocals, so the
        // list is never empty.
        return stems.mapNotNull { value -> ProductCatalog.midiStemOptions.firstOrNull { it.value == value } }.ifEmpty { listOf(MidiStem.Vocals) }
    }
}
