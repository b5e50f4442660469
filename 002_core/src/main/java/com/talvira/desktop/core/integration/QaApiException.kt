/*
 * Carries the HTTP status, optional server error code and optional incident ID of a failed call.
 */
package com.talvira.desktop.core.integration

class QaApiException(
    val statusCode: Int,
    val code: String?,
    message: String,
    val incidentId: String? = null
) : IllegalStateException(message) {
    constructor(statusCode: Int, message: String) : this(statusCode, null, message)
}
