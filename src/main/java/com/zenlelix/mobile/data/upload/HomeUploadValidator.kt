/*
 * Checks an imported file before upload and returns the message of the first failing check, or
 * null if all pass. The checks run in a fixed order: byte size, then the filename against the task
 * selection, then media duration. So a zero-byte file is reported before any name problem.
 */
package com.zenlelix.mobile.data.upload

import com.zenlelix.mobile.data.catalog.MediaInputPolicy
import com.zenlelix.mobile.data.home.HomeTaskCatalog
import com.zenlelix.mobile.data.home.HomeTaskSelection
import com.zenlelix.mobile.data.home.HomeTaskType

object HomeUploadValidator {
    /**
     * Maps the task type to its catalog selection and delegates to the selection overload.
     */
    fun validate(
        file: ImportedFile,
        type: HomeTaskType,
    ): String? = validate(file, HomeTaskCatalog.selectionForType(type))

    fun validate(
        file: ImportedFile,
        selection: HomeTaskSelection,
    ): String? {
        if (file.sizeBytes <= 0L) return "无法读取文件内容，请换一个文件后重试。"
        if (file.sizeBytes > MediaInputPolicy.MAX_FILE_SIZE_BYTES) return "文件超过当前 500MB 上传限制。"
        HomeTaskCatalog.validateFilename(file.displayName, selection)?.let { return it }
        MediaInputPolicy.validateMediaDuration(file.durationSeconds)?.let { return it }
        return null
    }
}
