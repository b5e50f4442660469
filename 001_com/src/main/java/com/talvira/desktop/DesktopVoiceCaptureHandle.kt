/*
 * Controls a running capture: stop returns its result, and cancel may throw IOException.
 */
package com.talvira.desktop

import java.io.IOException

internal interface DesktopVoiceCaptureHandle : AutoCloseable {
    fun stop(): DesktopVoiceCaptureResult

    @Throws(IOException::class)
    fun cancel()
}
