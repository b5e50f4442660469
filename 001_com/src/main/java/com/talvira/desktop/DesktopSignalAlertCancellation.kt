/*
 * Handle returned by DesktopSignalAlertScheduler.schedule; close cancels that scheduled task.
 */
package com.talvira.desktop

internal fun interface DesktopSignalAlertCancellation : AutoCloseable {
    override fun close()
}
