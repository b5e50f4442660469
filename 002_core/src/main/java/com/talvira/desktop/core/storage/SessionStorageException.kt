/*
 * An IllegalStateException that carries a message and an optional cause, nothing more.
 */
package com.talvira.desktop.core.storage

class SessionStorageException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
