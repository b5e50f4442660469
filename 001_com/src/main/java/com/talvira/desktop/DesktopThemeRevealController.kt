package com.talvira.desktop

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

@Stable
internal class DesktopThemeRevealController {
    var request: DesktopThemeRevealRequest? by mutableStateOf(null)
        private set

    var isRunning by mutableStateOf(false)
        private set

    /**
     * Starts at 0, so the first request gets sequence 1; the value only grows.
     */
    private var lastSequence = 0L

    /** Starts one reveal from the given origin; a non-finite origin falls back to Offset.Zero. */
    fun begin(originInRoot: Offset, targetMode: DesktopThemeMode) {
        val safeOrigin = if (originInRoot.x.isFinite() && originInRoot.y.isFinite()) originInRoot else Offset.Zero
        lastSequence += 1
        // A new request replaces any running one, and its fresh sequence makes earlier finish
        // calls no-ops.
        request = DesktopThemeRevealRequest(
            sequence = lastSequence,
            originInRoot = safeOrigin,
            targetMode = targetMode,
        )
        isRunning = true
    }

    /** Ignores stale finish calls so replacing the request cannot unlock the current reveal. */
    fun finish(sequence: Long) {
        // A null request never matches, so finish before any begin does nothing.
        if (request?.sequence == sequence) isRunning = false
    }
}
