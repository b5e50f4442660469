package com.talvira.desktop.core.integration

import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference

/**
 * Data class: two identities are equal only when all five fields match.
 */
data class WindowsMsiIdentity(
    val productVersion: String,
    val productCode: String,
    val upgradeCode: String,
    val architecture: String,
    val removeExistingProductsSequence: Int,
)

// A null persistence pointer opens the MSI database read-only.
fun windowsMsiReadOnlyPersistence(): Pointer? = null

/**
 * Null means no file time is passed.
 */
fun windowsMsiIgnoredFileTime(): Pointer? = null

// Allocates room for the terminating null and reports the full buffer size back through length.
fun windowsMsiStringBuffer(length: IntByReference): CharArray {
    // A negative length throws IllegalArgumentException.
    require(length.value >= 0)
    val buffer = CharArray(length.value + 1)
    // A length of 10 gives an 11-char buffer and sets length to 11.
    length.value = buffer.size
    return buffer
}
