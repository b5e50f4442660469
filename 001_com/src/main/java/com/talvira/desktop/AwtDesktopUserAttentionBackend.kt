/*
 * Asks the platform taskbar to draw the user's attention or to withdraw that request, returning
 * whether a supported call was made. request prefers the per-window feature and falls back to the
 * application-wide one; clear uses only the application-wide call. Any exception yields false.
 */
package com.talvira.desktop

import java.awt.Taskbar
import java.awt.Window

internal object AwtDesktopUserAttentionBackend : DesktopAwtUserAttentionBackend {
    override fun request(window: Window): Boolean = runCatching {
        if (!Taskbar.isTaskbarSupported()) {
            return@runCatching false
        }
        val taskbar = Taskbar.getTaskbar()
        when {
            taskbar.isSupported(Taskbar.Feature.USER_ATTENTION_WINDOW) -> {
                taskbar.requestWindowUserAttention(window)
                true
            }
            taskbar.isSupported(Taskbar.Feature.USER_ATTENTION) -> {
                // The first argument turns the request on; the second leaves it non-critical.
                taskbar.requestUserAttention(true, false)
                true
            }
            else -> false
        }
    }.getOrDefault(false)

    override fun clear(): Boolean = runCatching {
        if (!Taskbar.isTaskbarSupported()) {
            return@runCatching false
        }
        val taskbar = Taskbar.getTaskbar()
        if (!taskbar.isSupported(Taskbar.Feature.USER_ATTENTION)) {
            return@runCatching false
        }
        taskbar.requestUserAttention(false, false)
        true
    }.getOrDefault(false)
}
