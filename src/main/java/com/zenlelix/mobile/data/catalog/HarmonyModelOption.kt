/*
 * Pairs a harmony mode with its title, description and tracks.
 */
package com.zenlelix.mobile.data.catalog

data class HarmonyModelOption(
    val mode: HarmonyMode,
    val title: String,
    val description: String,
    val tracks: List<Track>,
)
