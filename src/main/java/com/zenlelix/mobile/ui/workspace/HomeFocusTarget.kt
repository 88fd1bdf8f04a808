/*
 * Three focus destinations; HomeFocusPresentation never returns ActionArea, only Processing or
 * Results.
 */
package com.zenlelix.mobile.ui.workspace

enum class HomeFocusTarget {
    ActionArea,
    Processing,
    Results,
}
