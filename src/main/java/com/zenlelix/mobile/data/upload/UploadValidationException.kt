/*
 * Carries the validator's message when a file is rejected before upload.
 */
package com.zenlelix.mobile.data.upload

class UploadValidationException(message: String) : Exception(message)
