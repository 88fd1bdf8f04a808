/*
 * Immutable state for one artifact's MIDI action: it links the artifact and its parent and child
 * jobs, and holds the button text, progress, result, error and poll-failure count.
 */
package com.zenlelix.mobile.ui.home

import com.zenlelix.mobile.data.catalog.MidiStem

data class ArtifactMidiActionUi(
    val artifactId: String,
    val parentJobId: String,
    val artifactName: String,
    val stem: MidiStem,
    val childJobId: String? = null,
    val buttonLabel: String,
    val statusText: String?,
    val progress: Int?,
    val resultArtifact: ResultArtifactUi? = null,
    val errorMessage: String? = null,
    val isRunning: Boolean,
    val isTerminal: Boolean,
    val pollFailures: Int = 0,
)
