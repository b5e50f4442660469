/*
 * Resource counts reported by the voice I/O coordinator, showing what it still holds.
 */
package com.talvira.desktop

data class DesktopVoiceIoResourceSnapshot(
    val registryCount: Int,
    val schedulerCount: Int,
    val captureHandleCount: Int,
    val outputHandleCount: Int,
    val tempFileCount: Int,
    val tempBytes: Long,
    val closed: Boolean,
)
