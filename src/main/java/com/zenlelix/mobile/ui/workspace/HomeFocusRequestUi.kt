/*
 * Pairs a focus target with a request id; data-class equality covers both fields.
 */
package com.zenlelix.mobile.ui.workspace

data class HomeFocusRequestUi(
    val requestId: String,
    val target: HomeFocusTarget,
)
