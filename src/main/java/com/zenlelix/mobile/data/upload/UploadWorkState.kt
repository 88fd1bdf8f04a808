/*
 * Lists the states an upload can report; only Running, Succeeded and Failed carry data.
 */
package com.zenlelix.mobile.data.upload

sealed interface UploadWorkState {
    data object Enqueued : UploadWorkState
    data class Running(val progress: Int) : UploadWorkState
    data class Succeeded(val jobId: String) : UploadWorkState
    data class Failed(val message: String) : UploadWorkState
    data object Cancelled : UploadWorkState
}
