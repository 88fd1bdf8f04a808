package com.zenlelix.mobile.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.zenlelix.mobile.ui.home.HomeUiState

// Label of the refresh button in the debug connection panel.
internal class DebugConnectionRefreshLabel(private val state: HomeUiState) {
    /**
     * As a RowScope extension, this can only be invoked inside Row content. The label reads state
     * at each composition.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = if (state.isCheckingConnection) "刷新中" else "刷新连接",
        )
    }
}

/**
 * The refresh button content of the debug connection panel, drawn by [DebugConnectionRefreshLabel].
 */
@Composable
internal fun RowScope.connectionTestButtonContent(state: HomeUiState) {
    with(DebugConnectionRefreshLabel(state)) { invoke() }
}
