/*
 * Signals a failure to store audio preferences, optionally wrapping the underlying cause.
 */
package com.talvira.desktop

class DesktopAudioPreferenceStorageException(message: String, cause: Throwable? = null) : IllegalStateException(message, cause)
