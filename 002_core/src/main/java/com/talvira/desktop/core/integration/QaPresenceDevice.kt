/*
 * Describes one device's presence: online and in-app flags, plus an optional lastSeenAt string.
 */
package com.talvira.desktop.core.integration

data class QaPresenceDevice(
    val id: String,
    val model: String,
    val platform: String,
    val online: Boolean,
    val inApp: Boolean,
    val lastSeenAt: String?
)
