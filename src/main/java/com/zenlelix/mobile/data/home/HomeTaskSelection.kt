/*
 * Immutable bundle of task settings. Every field has a default, so an argument-free constructor
 * call gives the Vocal feature, the catalog's default pro method and harmony mode, and
 * complete-song MIDI with only the Vocals stem.
 */
package com.zenlelix.mobile.data.home

import com.zenlelix.mobile.data.catalog.FeatureId
import com.zenlelix.mobile.data.catalog.HarmonyMode
import com.zenlelix.mobile.data.catalog.MidiSourceMode
import com.zenlelix.mobile.data.catalog.MidiStem
import com.zenlelix.mobile.data.catalog.ProMethodId
import com.zenlelix.mobile.data.catalog.ProductCatalog

data class HomeTaskSelection(
    val featureId: FeatureId = FeatureId.Vocal,
    val proMethodId: ProMethodId = ProductCatalog.defaultProMethod,
    val harmonyMode: HarmonyMode = ProductCatalog.defaultHarmonyMode,
    val midiSourceMode: MidiSourceMode = MidiSourceMode.CompleteSong,
    val midiStems: List<MidiStem> = listOf(MidiStem.Vocals),
)
