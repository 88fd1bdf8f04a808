package com.zenlelix.mobile.ui.home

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
