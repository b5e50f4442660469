/*
 * Declares a single-method source of wrapper bytes that a lambda can implement.
 */
package com.talvira.desktop

internal fun interface DesktopUpdaterWrapperFetcher {
    fun fetch(): ByteArray
}
