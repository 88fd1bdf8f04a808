/*
 * Enumerates view states, each with its lowercase string form in value.
 */
package com.zenlelix.mobile.data.catalog

enum class ViewStatus(val value: String) {
    Idle("idle"),
    Ready("ready"),
    Uploading("uploading"),
    Queued("queued"),
    Running("running"),
    Done("done"),
    Error("error"),
}
