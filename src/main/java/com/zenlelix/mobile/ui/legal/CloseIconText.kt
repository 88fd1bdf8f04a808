/*
 * Provides row-scoped composable content that draws a slate-colored ✕ character at 16sp, for use
 * inside a row such as a button.
 */
package com.zenlelix.mobile.ui.legal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.zenlelix.mobile.ui.theme.slate600

internal val closeIconText: @Composable RowScope.() -> Unit = {
    Text(text = "✕", color = slate600, fontSize = 16.sp)
}
