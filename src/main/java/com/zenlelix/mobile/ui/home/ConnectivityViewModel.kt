/*
 * Holds one StateFlow of connectivity screen state, seeded with fixed configuration values that no
 * later update changes. Creation starts a refresh at once. Each refresh marks the state loading,
 * calls repository.loadSnapshot, and then stores either the snapshot's presets and jobs or an
 * error message. Factory carries the same five arguments so ViewModelProvider can build the model.
 */
package com.zenlelix.mobile.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.zenlelix.mobile.data.repo.ConnectivityRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ConnectivityViewModel(
    private val repository: ConnectivityRepository,
    flavor: String,
    apiBaseUrl: String,
    cookieStorageLabel: String,
    cookieStorageWarning: String?
) : ViewModel() {
    /**
     * Only this class writes the state; copy() carries the four configuration fields through every
     * later update.
     */
    private val _uiState = MutableStateFlow(
        ConnectivityUiState(
            flavor = flavor,
            apiBaseUrl = apiBaseUrl,
            cookieStorageLabel = cookieStorageLabel,
            cookieStorageWarning = cookieStorageWarning
        )
    )
    val uiState: StateFlow<ConnectivityUiState> = _uiState

    init {
        // The first check runs as soon as the model exists.
        refresh()
    }

    fun refresh() {
        val current = _uiState.value
        // A call made while a load is running is ignored.
        if (current.isLoading) return
        viewModelScope.launch {
            // The old error is cleared, but presets and jobs stay visible while the request runs.
            _uiState.update {
                it.copy(
                    isLoading = true,
                    errorMessage = null
                )
            }

            // A throw from loadSnapshot lands in onFailure, so isLoading is cleared on failure
            // too; a null exception message falls back to a fixed text.
            runCatching { repository.loadSnapshot() }
                .onSuccess { snapshot ->
                    _uiState.update {
                        // The snapshot's lists replace the old ones whole rather than being
                        // merged.
                        it.copy(
                            isLoading = false,
                            isConnected = true,
                            presets = snapshot.presets,
                            jobs = snapshot.jobs,
                            lastCheckedAt = timestamp(),
                            errorMessage = null
                        )
                    }
                }
                .onFailure { error ->
                    // Keep the previously loaded presets and jobs, only report the failure.
                    _uiState.update {
                        // isConnected goes false after a failure even though the old presets and jobs
                        // stay, and lastCheckedAt records the failed attempt's time.
                        it.copy(
                            isLoading = false,
                            isConnected = false,
                            lastCheckedAt = timestamp(),
                            errorMessage = error.message ?: "网络连接失败，请稍后重试。"
                        )
                    }
                }
        }
    }

    /**
     * Success and failure both stamp lastCheckedAt through this one helper.
     */
    private fun timestamp(): String = connectivityTimestamp()

    class Factory(
        private val repository: ConnectivityRepository,
        private val flavor: String,
        private val apiBaseUrl: String,
        private val cookieStorageLabel: String,
        private val cookieStorageWarning: String?
    ) : ViewModelProvider.Factory {
        // The cast is unchecked, so a ConnectivityViewModel is returned whatever modelClass asks
        // for.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ConnectivityViewModel(
                repository = repository,
                flavor = flavor,
                apiBaseUrl = apiBaseUrl,
                cookieStorageLabel = cookieStorageLabel,
                cookieStorageWarning = cookieStorageWarning
            ) as T
        }
    }
}
