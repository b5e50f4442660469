/*
 * Pairs an optional preview card with a status line; a null card means no card is shown.
 */
package com.talvira.desktop

internal data class DesktopNotificationTestPlan(
    val notification: DesktopNotification?,
    val status: String,
)
