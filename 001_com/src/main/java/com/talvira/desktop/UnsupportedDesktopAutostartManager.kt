/*
 * Reports autostart as unsupported and disabled; changing or reconciling the setting does nothing.
 */
package com.talvira.desktop

object UnsupportedDesktopAutostartManager : DesktopAutostartManager {
    override val supported: Boolean = false
    override fun isEnabled(): Boolean = false
    override fun setEnabled(enabled: Boolean) = Unit
    override fun reconcileIfEnabled() = Unit
}
