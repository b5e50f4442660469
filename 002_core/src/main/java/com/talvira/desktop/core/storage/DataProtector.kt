package com.talvira.desktop.core.storage

/**
 * unprotect is expected to return exactly the bytes given to protect.
 */
interface DataProtector {
    fun protect(plaintext: ByteArray): ByteArray
    fun unprotect(ciphertext: ByteArray): ByteArray
}
