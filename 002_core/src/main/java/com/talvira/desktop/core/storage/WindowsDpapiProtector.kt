/*
 * Encrypts and decrypts byte arrays with Windows DPAPI through JNA's Crypt32Util, refusing
 * construction on other operating systems and rejecting empty input in both directions.
 */
package com.talvira.desktop.core.storage

import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.WinCrypt

class WindowsDpapiProtector : DataProtector {
    /**
     * This check runs once at construction, so both methods assume Windows.
     */
    init {
        require(System.getProperty("os.name").startsWith("Windows", ignoreCase = true)) {
            "Windows DPAPI is available only on Windows"
        }
    }

    override fun protect(plaintext: ByteArray): ByteArray {
        require(plaintext.isNotEmpty()) { "DPAPI plaintext must not be empty" }
        // The flag makes DPAPI fail rather than show any prompt.
        return Crypt32Util.cryptProtectData(plaintext, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN)
    }

    override fun unprotect(ciphertext: ByteArray): ByteArray {
        require(ciphertext.isNotEmpty()) { "DPAPI ciphertext must not be empty" }
        return Crypt32Util.cryptUnprotectData(ciphertext, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN)
    }
}
