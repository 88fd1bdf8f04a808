/*
 * Eight home statuses; only Done, Uploading, Queued and Running lead HomeFocusPresentation to a
 * focus target.
 */
package com.zenlelix.mobile.ui.workspace

enum class HomeViewStatus {
    Idle,
    Importing,
    Ready,
    Uploading,
    Queued,
    Running,
    Done,
    Error,
}
