/*
 * Composable footer label showing fixed text followed by a count in parentheses.
 */
package com.zenlelix.mobile.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class MusicLibraryFooterNextLabel(
    private val selected: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The count comes only from selected: true gives 1 and false gives 0, never anything
        // higher.
        Text(
            text = "下一步(${if (selected) 1 else 0})",
            fontSize = 14.sp,
            fontWeight = FontWeight.Black
        )
    }
}
