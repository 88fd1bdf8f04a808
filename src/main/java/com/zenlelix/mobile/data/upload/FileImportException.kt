/*
 * Exception whose message is shown to the user when importing a file fails.
 */
package com.zenlelix.mobile.data.upload

class FileImportException(message: String) : Exception(message)
