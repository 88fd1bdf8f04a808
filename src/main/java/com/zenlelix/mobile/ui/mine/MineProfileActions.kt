/*
 * Shows one account action for the mine screen, chosen by mine.isAuthenticated: a dark logout
 * button for signed-in users, or a login button otherwise. Each button's enabled state comes from
 * the in-progress flags in MineUiState, so the action is disabled while conflicting work runs.
 * stackCompactRows picks between centered full-width buttons and end-aligned natural-width ones.
 */
package com.zenlelix.mobile.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zenlelix.mobile.ui.home.HomeResponsiveLayout
import com.zenlelix.mobile.ui.theme.slate900
import com.zenlelix.mobile.ui.theme.white

@Composable
internal fun MineProfileActions(
    layout: HomeResponsiveLayout,
    mine: MineUiState,
    onLogout: () -> Unit,
    onLogin: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = if (layout.stackCompactRows) {
            Alignment.CenterHorizontally
        } else {
            Alignment.End
        }
    ) {
        if (mine.isAuthenticated) {
            // Logout is blocked while a logout, a load or a purchase is running; for example, a
            // tap during a purchase does nothing.
            val enabled = !mine.isLogoutInProgress && !mine.isLoading && !mine.isPurchaseInProgress
            Button(
                onClick = onLogout,
                modifier = if (layout.stackCompactRows) Modifier.fillMaxWidth() else Modifier,
                enabled = enabled,
                colors = ButtonDefaults.buttonColors(
                    containerColor = slate900,
                    contentColor = white
                )
            ) {
                Text(
                    text = if (mine.isLogoutInProgress) "退出中" else "退出登录",
                    textAlign = TextAlign.Center
                )
            }
        } else {
            // Login needs loginCanStart to be true and all four busy flags to be false; if any one
            // is set, for example isPurchaseInProgress, the button is disabled.
            val enabled = mine.loginCanStart &&
                !mine.isLoginInProgress &&
                !mine.isLoading &&
                !mine.isLogoutInProgress &&
                !mine.isPurchaseInProgress
            Button(
                onClick = onLogin,
                modifier = if (layout.stackCompactRows) Modifier.fillMaxWidth() else Modifier,
                enabled = enabled
            ) {
                Text(
                    text = mine.loginButtonText,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
