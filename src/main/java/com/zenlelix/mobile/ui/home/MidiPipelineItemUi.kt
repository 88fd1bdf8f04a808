/*
 * One stem entry tied to a parent job. childJobId, resultArtifact and errorMessage start null,
 * isTerminal starts false, and pollFailures starts at zero.
 */
package com.zenlelix.mobile.ui.home

import com.zenlelix.mobile.data.catalog.MidiStem

data class MidiPipelineItemUi(
    val id: String,
    val parentJobId: String,
    val stem: MidiStem,
    val label: String,
    val sourceArtifactName: String?,
    val childJobId: String? = null,
    val progress: Int,
    val statusText: String,
    val resultArtifact: ResultArtifactUi? = null,
    val errorMessage: String? = null,
    val isTerminal: Boolean = false,
    val pollFailures: Int = 0,
)
