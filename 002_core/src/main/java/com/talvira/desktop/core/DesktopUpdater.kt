/*
 * Suspending contract that reports whether a newer desktop version is available.
 */
package com.talvira.desktop.core

interface DesktopUpdater {
    suspend fun checkForUpdate(): UpdateAvailability
}
