/*
 * Validates an imported file and submits it to the job API on the upload route that the task
 * catalog configures for the selection. Validation failures are thrown as
 * UploadValidationException before any request body is built, so nothing is sent for a rejected
 * file. Every route gets the same progress-reporting body, the cache file's name as the part
 * filename, and the display name as the original filename.
 */
package com.zenlelix.mobile.data.upload

import com.zenlelix.mobile.data.api.ZenlelixApiClient
import com.zenlelix.mobile.data.api.dto.JobDto
import com.zenlelix.mobile.data.home.HomeTaskCatalog
import com.zenlelix.mobile.data.home.HomeTaskSelection
import com.zenlelix.mobile.data.home.HomeTaskType
import com.zenlelix.mobile.data.home.HomeUploadRoute

import okhttp3.MediaType.Companion.toMediaTypeOrNull

class UploadRepository(
    private val api: ZenlelixApiClient,
) {
    /**
     * Resolves the catalog selection for the type and delegates to the selection overload.
     */
    @Throws(UploadValidationException::class)
    suspend fun submit(
        file: ImportedFile,
        type: HomeTaskType,
        onUploadProgress: (Int) -> Unit,
    ): JobDto = submit(file, HomeTaskCatalog.selectionForType(type), onUploadProgress)

    @Throws(UploadValidationException::class)
    suspend fun submit(
        file: ImportedFile,
        selection: HomeTaskSelection,
        onUploadProgress: (Int) -> Unit,
    ): JobDto {
        // The validator's first message becomes the exception message, so callers can show it as
        // is.
        HomeUploadValidator.validate(file, selection)?.let { throw UploadValidationException(it) }
        // A missing or unparseable MIME type gives a null content type and does not fail the
        // upload.
        val body = ProgressFileRequestBody(file.cacheFile, file.mimeType?.toMediaTypeOrNull(), onUploadProgress)
        // This when is an expression with no else branch, so a new HomeUploadRoute subtype will
        // not compile until it gets a branch here.
        return when (val route = HomeTaskCatalog.config(selection).uploadRoute) {
            is HomeUploadRoute.Separation -> api.submitSeparationJob(
                file.cacheFile.name,
                body,
                ZenlelixApiClient.SeparateJobForm(
                    profileId = route.profileId,
                    purpose = route.purpose,
                    midiTargetStems = route.midiTargetStems,
                    speakerCount = route.speakerCount,
                    harmonyMode = route.harmonyMode,
                    originalFilename = file.displayName,
                ),
            )
            is HomeUploadRoute.Denoise -> api.submitDenoiseJob(
                file.cacheFile.name,
                body,
                ZenlelixApiClient.DenoiseJobForm(
                    profileId = route.profileId,
                    originalFilename = file.displayName,
                ),
            )
            is HomeUploadRoute.UploadedMidi -> api.submitUploadedMidiJob(
                file.cacheFile.name,
                body,
                ZenlelixApiClient.UploadedMidiJobForm(
                    stem = route.stem,
                    originalFilename = file.displayName,
                ),
            )
        }
    }
}
