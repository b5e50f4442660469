/*
 * Maps the autostart registry interface onto JNA's Advapi32Util, always under HKEY_CURRENT_USER,
 * so callers pass only the subkey path and value name. Each method makes one pass-through call
 * with no catch, cache or retry, so registry errors reach the caller unchanged.
 */
package com.talvira.desktop

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

internal object JnaWindowsAutostartRegistry : WindowsAutostartRegistry {
    /**
     * The read methods supply no default of their own, so checking presence first lets callers
     * handle a missing value.
     */
    override fun valueExists(key: String, name: String): Boolean =
        Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, key, name)

    override fun readString(key: String, name: String): String =
        Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, key, name)

    override fun writeString(key: String, name: String, value: String) {
        Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, key, name, value)
    }

    override fun readBinary(key: String, name: String): ByteArray =
        Advapi32Util.registryGetBinaryValue(WinReg.HKEY_CURRENT_USER, key, name)

    override fun writeBinary(key: String, name: String, value: ByteArray) {
        Advapi32Util.registrySetBinaryValue(WinReg.HKEY_CURRENT_USER, key, name, value)
    }

    override fun deleteValue(key: String, name: String) {
        Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, key, name)
    }
}
