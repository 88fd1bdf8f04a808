/*
 * Holds the shell's build and cookie storage details, the selected tab, and connection check
 * fields; isConnected stays null until a value is set.
 */
package com.zenlelix.mobile.ui.home

data class HomeShellUiState(
    val flavor: String,
    val apiBaseUrl: String,
    val cookieStorageLabel: String,
    val cookieStorageWarning: String?,
    val selectedTab: HomeTab = HomeTab.Home,
    val isCheckingConnection: Boolean = false,
    val isConnected: Boolean? = null,
    val operationPresetCount: Int = 0,
    val lastCheckedAt: String? = null,
    val connectionError: String? = null,
)
