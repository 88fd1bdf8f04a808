/*
 * Closed set of three upload routes: Denoise and UploadedMidi each carry one string, while
 * Separation adds optional, null-defaulted settings.
 */
package com.zenlelix.mobile.data.home

sealed interface HomeUploadRoute {
    data class Denoise(val profileId: String) : HomeUploadRoute
    data class Separation(
        val profileId: String,
        val purpose: String? = null,
        val midiTargetStems: List<String>? = null,
        val speakerCount: Int? = null,
        val harmonyMode: String? = null,
    ) : HomeUploadRoute
    data class UploadedMidi(val stem: String) : HomeUploadRoute
}
