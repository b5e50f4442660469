package com.talvira.desktop

/**
 * Start at sign-in. Managers that cannot register report supported = false.
 */
interface DesktopAutostartManager {
    val supported: Boolean

    fun isEnabled(): Boolean

    fun setEnabled(enabled: Boolean)

    fun reconcileIfEnabled()
}
