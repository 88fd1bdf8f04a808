/*
 * Maps home statuses to focus targets: Done gives Results; Uploading, Queued or Running give
 * Processing; any other status gives null.
 */
package com.zenlelix.mobile.ui.workspace

object HomeFocusPresentation {
    /**
     * Fires only on entry: Queued to Running returns null because both already count as
     * processing, while Ready to Uploading returns Processing.
     */
    fun targetForTransition(previous: HomeViewStatus, next: HomeViewStatus): HomeFocusTarget? = when {
        next == HomeViewStatus.Done && previous != HomeViewStatus.Done -> HomeFocusTarget.Results
        next.isProcessingVisibleForFocus() && !previous.isProcessingVisibleForFocus() -> HomeFocusTarget.Processing
        else -> null
    }

    /**
     * Ignores any earlier status, so reopening a finished item still targets Results.
     */
    fun targetForHistoryOpen(status: HomeViewStatus): HomeFocusTarget? = when {
        status == HomeViewStatus.Done -> HomeFocusTarget.Results
        status.isProcessingVisibleForFocus() -> HomeFocusTarget.Processing
        else -> null
    }

    private fun HomeViewStatus.isProcessingVisibleForFocus(): Boolean = this == HomeViewStatus.Uploading ||
        this == HomeViewStatus.Queued ||
        this == HomeViewStatus.Running
}
