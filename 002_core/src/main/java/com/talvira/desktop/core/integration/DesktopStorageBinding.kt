package com.talvira.desktop.core.integration

/**
 * The network channel a piece of local data belongs to; compared by value.
 */
data class DesktopStorageBinding(
    val channelId: String,
    val bindingSha256: String,
)
