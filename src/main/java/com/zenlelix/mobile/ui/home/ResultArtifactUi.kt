/*
 * Holds the display, naming and download fields for one result file, with a flag marking MIDI
 * output.
 */
package com.zenlelix.mobile.ui.home

data class ResultArtifactUi(
    val id: String,
    val sourceJobId: String,
    val resultLabel: String,
    val displayName: String,
    val filename: String,
    val friendlyFilename: String,
    val displaySubtitle: String,
    val downloadUrl: String,
    val isMidi: Boolean,
)
