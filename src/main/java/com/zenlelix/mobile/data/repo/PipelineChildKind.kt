/*
 * Closed set of child job kinds a pipeline parent can hand off to; only Harmony carries extra
 * data, its output mode.
 */
package com.zenlelix.mobile.data.repo

sealed interface PipelineChildKind {
    data object Overlap : PipelineChildKind
    data class Harmony(val mode: String) : PipelineChildKind
    data object ChorusGender : PipelineChildKind
}
