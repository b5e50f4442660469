package com.talvira.desktop

/** Desktop presentation fact for signal attention: accepted signals are counted separately from scheduled tasks. */
data class DesktopSignalAttentionSnapshot(
    val activeSignalId: String? = null,
    val acceptedSignalCount: Int = 0,
    val scheduledTaskCount: Int = 0,
    val closed: Boolean = false,
)
