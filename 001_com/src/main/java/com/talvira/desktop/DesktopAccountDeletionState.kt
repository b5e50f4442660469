/*
 * Pairs the deletion phase with optional error text; inFlight is true only while Deleting.
 */
package com.talvira.desktop

internal data class DesktopAccountDeletionState(
    val phase: DesktopAccountDeletionPhase = DesktopAccountDeletionPhase.Idle,
    val error: String? = null,
) {
    val inFlight: Boolean get() = phase == DesktopAccountDeletionPhase.Deleting
}
