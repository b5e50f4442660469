/*
 * Pairs optional header and compact top and bottom presence labels with a
 * DesktopContactPresenceTone.
 */
package com.talvira.desktop

data class DesktopContactPresencePresentation(
    val headerLabel: String?,
    val compactTopLabel: String?,
    val compactBottomLabel: String?,
    val tone: DesktopContactPresenceTone
)
