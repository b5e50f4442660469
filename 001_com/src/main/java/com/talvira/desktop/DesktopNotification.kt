/*
 * Carries the title and body text that one desktop notification shows.
 */
package com.talvira.desktop

internal data class DesktopNotification(
    val title: String,
    val body: String,
)
