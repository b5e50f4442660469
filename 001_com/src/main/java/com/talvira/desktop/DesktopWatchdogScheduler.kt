/*
 * Abstracts delayed task scheduling, returning a handle the caller closes.
 */
package com.talvira.desktop

internal interface DesktopWatchdogScheduler {
    fun schedule(delayMillis: Long, task: () -> Unit): AutoCloseable
}
