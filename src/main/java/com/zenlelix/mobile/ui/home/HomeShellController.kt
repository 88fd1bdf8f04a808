package com.zenlelix.mobile.ui.home

import com.zenlelix.mobile.ui.tasks.refreshHistory
import com.zenlelix.mobile.ui.workspace.track
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class HomeShellController internal constructor(
    private val runtime: HomeRuntime,
) {
    /**
     * Playback observation starts before the first connectivity refresh.
     */
    fun start() {
        runtime.observePlayback()
        runtime.refreshConnectivity()
    }

    fun refreshConnectivity() {
        runtime.refreshConnectivity()
    }

    fun selectTab(tab: HomeTab) {
        runtime.selectTab(tab)
    }
}

/**
 * Mirrors the one player's state into the screen state for as long as the ViewModel lives.
 */
internal fun HomeRuntime.observePlayback() {
    viewModelScope.launch {
        artifactPlaybackController.state.collect { playback ->
            _uiState.update { it.copy(playbackState = playback) }
        }
    }
}

/**
 * Loads the presets and the latest jobs together. A failure keeps the previous count and jobs and
 * only reports the error; a check already in flight makes this call a no-op.
 */
internal fun HomeRuntime.refreshConnectivity() {
    if (_uiState.value.isCheckingConnection) return
    viewModelScope.launch {
        _uiState.update { it.copy(isCheckingConnection = true, connectionError = null) }
        runCatching { connectivityRepository.loadSnapshot() }
            .onSuccess { snapshot ->
                _uiState.update {
                    it.copy(
                        isCheckingConnection = false,
                        isConnected = true,
                        operationPresetCount = snapshot.presets.size,
                        recentJobs = snapshot.jobs,
                        lastCheckedAt = connectivityTimestamp(),
                        connectionError = null,
                    )
                }
            }
            .onFailure { error ->
                _uiState.update {
                    it.copy(
                        isCheckingConnection = false,
                        isConnected = false,
                        lastCheckedAt = connectivityTimestamp(),
                        connectionError = error.message ?: "网络连接失败，请稍后重试。",
                    )
                }
            }
    }
}

/**
 * Opening the task list loads it; each tab opened from elsewhere is reported once.
 */
internal fun HomeRuntime.selectTab(tab: HomeTab) {
    if (_uiState.value.selectedTab == tab) return
    _uiState.update { it.copy(selectedTab = tab) }
    when (tab) {
        HomeTab.Home -> Unit
        HomeTab.Tasks -> {
            track("task_history_open")
            refreshHistory()
        }
        HomeTab.Mine -> track("mine_open")
    }
}

/**
 * A new formatter per call, since SimpleDateFormat is not thread-safe. Local time, 24-hour clock.
 */
internal fun connectivityTimestamp(): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
