/*
 * Renders the mine screen's mini-program launch control: an optional status line sits above a
 * button that calls onPurchase. The layout's stackCompactRows flag switches both children between
 * centered, full-width rows and end-aligned, natural-width placement. The button's label comes
 * from MineMiniProgramLaunchLabel.
 */
package com.zenlelix.mobile.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenlelix.mobile.ui.home.HomeResponsiveLayout
import com.zenlelix.mobile.ui.theme.slate600

@Composable
internal fun MineMiniProgramLaunchButton(
    layout: HomeResponsiveLayout,
    mine: MineUiState,
    onPurchase: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = if (layout.stackCompactRows) {
            Alignment.CenterHorizontally
        } else {
            Alignment.End
        }
    ) {
        // The status line is drawn only when the state supplies text; a null value leaves just the
        // button, so the 8.dp gap appears only when both children are present.
        mine.miniProgramLaunchStatusText?.let {
            Text(
                text = it,
                modifier = if (layout.stackCompactRows) Modifier.fillMaxWidth() else Modifier,
                color = slate600,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp
            )
        }
        Button(
            onClick = onPurchase,
            modifier = if (layout.stackCompactRows) Modifier.fillMaxWidth() else Modifier,
            enabled = !mine.isMiniProgramLaunchInProgress,
        ) {
            MineMiniProgramLaunchLabel(mine)
        }
    }
}

/**
 * The launch button's text, which the presentation switches while a launch runs.
 */
@Composable
internal fun MineMiniProgramLaunchLabel(mine: MineUiState) {
    Text(
        text = mine.miniProgramPurchaseButtonText,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}
