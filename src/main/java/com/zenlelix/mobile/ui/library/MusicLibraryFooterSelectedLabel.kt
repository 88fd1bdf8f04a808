/*
 * Composable footer label showing a count of selected items and one of two trailing marks chosen
 * by showOnlySelected.
 */
package com.zenlelix.mobile.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zenlelix.mobile.ui.theme.slate500
import com.zenlelix.mobile.ui.theme.slate600

/**
 * selected sets the count (true gives 1, false gives 0), and showOnlySelected picks the first
 * trailing mark when true and the second when false.
 */
internal class MusicLibraryFooterSelectedLabel(
    private val selected: Boolean,
    private val showOnlySelected: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The count and the colour both follow selected: slate600 with a selection, slate500
        // without.
        Text(
            text = "\u67e5\u770b\u5df2\u9009(${if (selected) 1 else 0})${if (showOnlySelected) "\u2303" else "\u2304"}",
            color = if (selected) slate600 else slate500,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
