/*
 * Describes one pro method offered in the catalog: its id, texts, tracks and options, with
 * defaults making it available, non-experimental and a separate operation.
 */
package com.zenlelix.mobile.data.catalog

data class ProMethod(
    val id: ProMethodId,
    val title: String,
    val description: String,
    val tracks: List<Track>,
    val available: Boolean = true,
    val enableMusicRemoval: Boolean = false,
    val operation: ProductOperation = ProductOperation.Separate,
    val profileId: String? = null,
    val pipelinePurpose: String? = null,
    val cta: String? = null,
    val steps: List<String>? = null,
    val experimental: Boolean = false,
    val harmonyModels: List<HarmonyModelOption> = emptyList(),
)
