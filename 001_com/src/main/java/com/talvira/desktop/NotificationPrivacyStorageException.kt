package com.talvira.desktop

/**
 * Extends IllegalStateException, so handlers for that type also catch this one.
 */
internal class NotificationPrivacyStorageException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
