/*
 * Pairs an upload's unique work name with a flow of its states.
 */
package com.zenlelix.mobile.data.upload

import kotlinx.coroutines.flow.Flow

data class UploadWorkHandle(
    val uniqueName: String,
    val states: Flow<UploadWorkState>,
)
