/*
 * Carries one sender's typing on/off state as an immutable value, with a time-to-live counted in
 * milliseconds.
 */
package com.talvira.desktop.core.integration

data class QaIncomingTypingActivity(
    val senderOwnerId: String,
    val active: Boolean,
    val ttlMillis: Long,
)
