/*
 * Output of plan, where alreadySaved is the downloadable count minus the pending count.
 */
package com.zenlelix.mobile.ui.home

data class ArtifactBatchPlan(
    val downloadable: List<ResultArtifactUi>,
    val pending: List<ResultArtifactUi>,
    val alreadySaved: Int,
)
