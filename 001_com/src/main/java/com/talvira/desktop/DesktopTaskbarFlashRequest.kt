package com.talvira.desktop

/** A request to flash the window's taskbar entry. */
internal data class DesktopTaskbarFlashRequest(
    val flags: Int,
    val count: Int,
    val timeoutMillis: Int = 0,
)
