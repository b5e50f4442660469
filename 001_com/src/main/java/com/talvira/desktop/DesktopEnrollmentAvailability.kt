/*
 * Tells whether enrollment is enabled, its channel description and an optional disabled reason.
 */
package com.talvira.desktop

data class DesktopEnrollmentAvailability(
    val enabled: Boolean,
    val channelDescription: String,
    val disabledReason: String? = null,
)
