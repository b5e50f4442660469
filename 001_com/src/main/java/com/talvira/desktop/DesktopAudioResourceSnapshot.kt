/*
 * Reports counts of remembered states, active handles and tickers, plus whether the resource is
 * closed.
 */
package com.talvira.desktop

data class DesktopAudioResourceSnapshot(
    val rememberedStateCount: Int,
    val activeHandleCount: Int,
    val activeTickerCount: Int,
    val closed: Boolean,
)
