package com.talvira.desktop.core.integration

/**
 * Server data is undecodable or unsupported: the last good state is kept and the app needs updating.
 */
class QaProtocolUpdateRequiredException(message: String, cause: Throwable? = null) :
    IllegalStateException(message, cause)
