/*
 * Result of handoff planning: either submit a child job built from one parent artifact, or stop
 * with a message shown to the user.
 */
package com.zenlelix.mobile.data.repo

sealed interface PipelineHandoffPlan {
    data class Submit(
        val parentJobId: String,
        val artifactName: String,
        val kind: PipelineChildKind,
    ) : PipelineHandoffPlan

    data class CannotContinue(val message: String) : PipelineHandoffPlan
}
