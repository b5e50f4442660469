/*
 * Read-only copy of the coalescing gate's flags and counters, captured under its lock by
 * snapshot().
 */
package com.talvira.desktop

data class DesktopCoalescedTaskGateSnapshot(
    val queuedOrRunning: Boolean,
    val followUpRequested: Boolean,
    val activeCount: Int,
    val maximumActiveCount: Int,
    val acceptedRequestCount: Long,
    val coalescedRequestCount: Long,
    val executedTaskCount: Long
)
