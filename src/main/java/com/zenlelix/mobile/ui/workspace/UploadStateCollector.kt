/*
 * Adapts the runtime's upload-state handler to a flow collector, passing each emitted state on
 * with the selection fixed at construction.
 */
package com.zenlelix.mobile.ui.workspace

import com.zenlelix.mobile.data.home.HomeTaskSelection
import com.zenlelix.mobile.data.upload.UploadWorkState
import com.zenlelix.mobile.ui.home.HomeRuntime

import kotlinx.coroutines.flow.FlowCollector

// Forwards upload work states and stops observing once the handler reports completion.
internal class UploadStateCollector(
    private val runtime: HomeRuntime,
    private val selection: HomeTaskSelection,
) : FlowCollector<UploadWorkState> {
    override suspend fun emit(value: UploadWorkState) {
        val stop = runtime.handleUploadWorkState(value, selection)
        // A true result comes back for Succeeded, Failed and Cancelled, after which no further
        // states are wanted.
        if (stop) {
            runtime.stopUploadObservation()
        }
    }
}
