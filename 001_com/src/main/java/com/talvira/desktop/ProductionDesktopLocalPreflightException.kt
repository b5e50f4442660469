/*
 * Raised as an IllegalStateException, optionally carrying the underlying cause.
 */
package com.talvira.desktop

class ProductionDesktopLocalPreflightException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
