/*
 * Declares an IllegalStateException subtype that carries a message and an optional cause.
 */
package com.talvira.desktop.core.integration

class InstalledQaLaunchTicketException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
