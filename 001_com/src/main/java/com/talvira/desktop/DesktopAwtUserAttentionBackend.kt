package com.talvira.desktop

import java.awt.Window

/** Requests and clears user attention through the AWT taskbar. */
internal interface DesktopAwtUserAttentionBackend {
    fun request(window: Window): Boolean

    fun clear(): Boolean
}
