/*
 * An immutable value holding two counts and four flags about realtime client resources.
 */
package com.talvira.desktop.core.integration

internal data class QaRealtimeResourceSnapshot(
    val clientCount: Int,
    val schedulerCount: Int,
    val reconnectScheduled: Boolean,
    val connecting: Boolean,
    val retryQueued: Boolean,
    val closed: Boolean
)
