/*
 * Holds the HTTP status and an optional server error code together with the message.
 */
package com.zenlelix.mobile.data.net

class ApiException(
    val status: Int,
    val code: String? = null,
    message: String,
) : Exception(message)
