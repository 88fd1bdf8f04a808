/*
 * Carries two boolean layout switches for the home screen.
 */
package com.zenlelix.mobile.ui.home

data class HomeResponsiveLayout(
    val stackCompactRows: Boolean,
    val autoMoveFocus: Boolean
)
