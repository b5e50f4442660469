/*
 * Turns a map of owner IDs to draft texts into a length-prefixed binary form and parses it back.
 * encode writes a magic number, then a version (1 when unbound, 2 when a storage binding is
 * embedded), the optional binding fields, an entry count and every key and value as
 * length-prefixed UTF-8 in sorted key order. decode reads the same layout and checks it again: the
 * bounds, a stored binding that equals the expected one, non-blank keys, no duplicate keys and no
 * trailing bytes.
 */
package com.talvira.desktop.core.storage

import com.talvira.desktop.core.integration.DesktopStorageBinding
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

internal object DraftCodec {
    private const val MAGIC = 0x4B484452
    private const val BOUND_VERSION = 2
    private const val VERSION = 1
    private const val MAX_ENTRIES = 512
    private const val MAX_ID_BYTES = 4096
    private const val MAX_DRAFT_BYTES = 65_536

    fun encode(
        values: Map<String, String>,
        storageBinding: DesktopStorageBinding? = null
    ): ByteArray {
        // An empty map cannot be encoded, and decode likewise rejects a count of zero.
        require(values.size in 1..MAX_ENTRIES) { "Desktop draft count is invalid" }
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { data ->
            data.writeInt(MAGIC)
            data.writeInt(if (storageBinding == null) VERSION else BOUND_VERSION)
            if (storageBinding != null) {
                // These byte limits must match the ones readBounded uses in decode, or files
                // written here will not load.
                writeBounded(data, storageBinding.channelId, 96)
                writeBounded(data, storageBinding.bindingSha256, 64)
            }
            data.writeInt(values.size)
            // Sorting makes the output deterministic, so equal maps give identical bytes whatever
            // their iteration order.
            values.toSortedMap().forEach { (ownerId, draft) ->
                writeBounded(data, ownerId, MAX_ID_BYTES)
                writeBounded(data, draft, MAX_DRAFT_BYTES)
            }
        }
        return output.toByteArray()
    }

    fun decode(
        bytes: ByteArray,
        expectedBinding: DesktopStorageBinding? = null
    ): Map<String, String> {
        return DataInputStream(ByteArrayInputStream(bytes)).use { data ->
            require(data.readInt() == MAGIC) { "Desktop draft magic is invalid" }
            val version = data.readInt()
            // VERSION..BOUND_VERSION spans 1..2, so both the unbound and the bound layouts are
            // accepted.
            require(version in VERSION..BOUND_VERSION) {
                "Desktop draft version is unsupported"
            }
            val storedBinding = if (version == BOUND_VERSION) {
                DesktopStorageBinding(
                    channelId = readBounded(data, 96),
                    bindingSha256 = readBounded(data, 64)
                )
            } else {
                null
            }
            // A version 1 file matches only a null expectation, and a bound file read with a null
            // expectation is rejected.
            require(storedBinding == expectedBinding) {
                "Desktop drafts belong to another network channel"
            }
            val count = data.readInt()
            require(count in 1..MAX_ENTRIES) { "Desktop draft count is invalid" }
            val values = LinkedHashMap<String, String>()
            repeat(count) {
                val ownerId = readBounded(data, MAX_ID_BYTES)
                val draft = readBounded(data, MAX_DRAFT_BYTES)
                // Whitespace-only owner IDs pass the length check but are rejected here.
                require(ownerId.isNotBlank() && draft.isNotEmpty()) {
                    "Desktop draft entry is invalid"
                }
                // put returns the previous value for the key, so a non-null result means the owner
                // ID appeared twice.
                require(values.put(ownerId, draft) == null) {
                    "Desktop draft owner is duplicated"
                }
            }
            // Any byte left after the last entry fails the decode.
            require(data.read() == -1) { "Desktop drafts contain trailing data" }
            values
        }
    }

    private fun writeBounded(output: DataOutputStream, value: String, maximum: Int) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // The limit counts UTF-8 bytes, not characters. For example, 40,000 two-byte characters
        // make 80,000 bytes, which exceeds MAX_DRAFT_BYTES.
        require(bytes.size in 1..maximum) { "Desktop draft field length is invalid" }
        try {
            output.writeInt(bytes.size)
            output.write(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    private fun readBounded(input: DataInputStream, maximum: Int): String {
        val length = input.readInt()
        // The length is checked before any buffer is read, so a corrupt length cannot request a
        // huge allocation.
        require(length in 1..maximum) { "Desktop draft field length is invalid" }
        val bytes = input.readNBytes(length)
        // readNBytes returns fewer bytes at end of stream instead of throwing, which is why this
        // size check is needed.
        require(bytes.size == length) { "Desktop draft field is truncated" }
        return try {
            String(bytes, Charsets.UTF_8)
        } finally {
            bytes.fill(0)
        }
    }
}
