/*
 * Row status categories; statusTone maps unknown job statuses to Queued.
 */
package com.zenlelix.mobile.ui.home

enum class HistoryStatusTone {
    Success,
    Working,
    Queued,
    Error,
}
