/*
 * Declares registry access by key and value name for autostart: an existence check, string and
 * binary reads and writes, and deletion.
 */
package com.talvira.desktop

interface WindowsAutostartRegistry {
    fun valueExists(key: String, name: String): Boolean

    fun readString(key: String, name: String): String

    fun writeString(key: String, name: String, value: String)

    fun readBinary(key: String, name: String): ByteArray

    fun writeBinary(key: String, name: String, value: ByteArray)

    fun deleteValue(key: String, name: String)
}
