package com.talvira.desktop.core.storage

import java.util.ServiceLoader

/**
 * unprotect is expected to return exactly the bytes given to protect.
 */
interface DataProtector {
    fun protect(plaintext: ByteArray): ByteArray
    fun unprotect(ciphertext: ByteArray): ByteArray

    companion object {
        /**
         * DPAPI on Windows; elsewhere the first DataProtector registered through ServiceLoader on
         * the class path (a stand-in), and an error when there is none.
         */
        fun platformDefault(): DataProtector =
            if (System.getProperty("os.name").startsWith("Windows", ignoreCase = true)) {
                WindowsDpapiProtector()
            } else {
                ServiceLoader.load(DataProtector::class.java, DataProtector::class.java.classLoader)
                    .firstOrNull()
                    ?: throw IllegalStateException("No DataProtector is available on this platform")
            }
    }
}
