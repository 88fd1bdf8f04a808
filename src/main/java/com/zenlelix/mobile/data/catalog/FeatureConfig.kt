/*
 * Describes one catalog feature: its display texts, the operation and tracks it uses, its steps,
 * and optional settings and flags defaulting to null or false.
 */
package com.zenlelix.mobile.data.catalog

data class FeatureConfig(
    val id: FeatureId,
    val title: String,
    val description: String,
    val cta: String,
    val operation: ProductOperation,
    val tracks: List<Track>,
    val steps: List<String>,
    val profileId: String? = null,
    val pipelinePurpose: String? = null,
    val harmonyMode: HarmonyMode? = null,
    val isNew: Boolean = false,
    val experimental: Boolean = false,
    val directTask: Boolean = false,
)
