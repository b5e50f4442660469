/*
 * Serializes a desktop session into a versioned binary layout and parses it back, checking every
 * length against a fixed cap. Encoding writes the magic, then a version chosen by whether a
 * storage binding exists, then three required texts, three secrets, the protocol state and the
 * optional binding. Decoding reads in the same order, builds a default protocol state for version
 * 1, and reads the binding only for version 3. The three secret arrays are zeroed on every decode
 * failure path and again once the session constructor returns or throws. The input must end
 * exactly after the last field.
 */
package com.talvira.desktop.core.storage

import com.talvira.desktop.core.integration.DesktopStorageBinding
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

internal object SessionCodec {
    /**
     * Written as the first int so that decode rejects data that does not start with this value.
     */
    private const val MAGIC = 0x4b485344
    /**
     * Version 3 is written only when a storage binding is present and version 2 otherwise; version
     * 1 is accepted only on read and carries no protocol state.
     */
    private const val BOUND_VERSION = 3
    private const val VERSION = 2
    private const val LEGACY_VERSION = 1
    /**
     * Required texts and secrets must be 1 to their cap in bytes, optional text 0 to its cap, and
     * the profile count 0 to 64; the same limits apply on write and read.
     */
    private const val MAX_PROFILES = 64
    private const val MAX_TEXT_BYTES = 4_096
    private const val MAX_SECRET_BYTES = 16_384

    fun encode(session: DesktopSession): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { stream ->
            stream.writeInt(MAGIC)
            stream.writeInt(if (session.storageBinding == null) VERSION else BOUND_VERSION)
            stream.writeUtf8(session.ownerId)
            stream.writeUtf8(session.nickname)
            stream.writeUtf8(session.deviceId)
            // Each secret is exposed only inside its callback and is written as an int length
            // followed by its bytes.
            session.useDeviceToken { stream.writeSecret(it) }
            session.usePrivateKey { stream.writeSecret(it) }
            session.usePublicKey { stream.writeSecret(it) }
            writeProtocolState(stream, session.protocolState)
            // The binding is written last so that versions 2 and 3 share an identical prefix.
            session.storageBinding?.let { binding ->
                stream.writeUtf8(binding.channelId)
                stream.writeUtf8(binding.bindingSha256)
            }
        }
        return output.toByteArray()
    }

    fun decode(bytes: ByteArray): DesktopSession {
        return DataInputStream(ByteArrayInputStream(bytes)).use { stream ->
            require(stream.readInt() == MAGIC) { "Desktop session magic is invalid" }
            val version = stream.readInt()
            // Any version outside 1..3, such as 0 or 4, fails before any field is read.
            require(version in LEGACY_VERSION..BOUND_VERSION) { "Desktop session version is unsupported" }
            val ownerId = stream.readUtf8()
            val nickname = stream.readUtf8()
            val deviceId = stream.readUtf8()
            val deviceToken = stream.readSecret()
            val privateKey = stream.readSecret()
            val publicKey = stream.readSecret()
            // If the protocol state cannot be read, the secrets already read are zeroed before the
            // error is rethrown.
            val protocolState = try {
                if (version == LEGACY_VERSION) DesktopProtocolState.legacyV2() else readProtocolState(stream)
            } catch (error: Exception) {
                deviceToken.fill(0)
                privateKey.fill(0)
                publicKey.fill(0)
                throw error
            }
            // This uses the same zeroing as above, so a truncated binding does not leave key bytes
            // in the local arrays.
            val storageBinding = try {
                if (version == BOUND_VERSION) {
                    DesktopStorageBinding(
                        channelId = stream.readUtf8(),
                        bindingSha256 = stream.readUtf8(),
                    )
                } else {
                    null
                }
            } catch (error: Exception) {
                deviceToken.fill(0)
                privateKey.fill(0)
                publicKey.fill(0)
                throw error
            }
            // The finally block zeroes the local arrays whether construction succeeds or fails.
            val session = try {
                DesktopSession(ownerId, nickname, deviceId, deviceToken, privateKey, publicKey, protocolState, storageBinding)
            } finally {
                deviceToken.fill(0)
                privateKey.fill(0)
                publicKey.fill(0)
            }
            try {
                // A read of -1 means the input was consumed exactly; one extra byte closes the new
                // session before the error propagates.
                require(stream.read() == -1) { "Desktop session contains trailing data" }
            } catch (error: Exception) {
                session.close()
                throw error
            }
            session
        }
    }

    private fun writeProtocolState(stream: DataOutputStream, value: DesktopProtocolState) {
        stream.writeInt(value.selectedProtocol)
        stream.writeInt(value.serverMinProtocol)
        stream.writeInt(value.serverMaxProtocol)
        stream.writeLong(value.capabilityRevision)
        stream.writeOptionalUtf8(value.capabilityDigest)
        stream.writeInt(value.capabilitySchema)
        stream.writeInt(value.interoperabilityProfiles.size)
        value.interoperabilityProfiles.forEach { stream.writeUtf8(it) }
        stream.writeOptionalUtf8(value.capabilityExpiresAt)
    }

    private fun readProtocolState(stream: DataInputStream): DesktopProtocolState {
        val selectedProtocol = stream.readInt()
        val serverMinProtocol = stream.readInt()
        val serverMaxProtocol = stream.readInt()
        val capabilityRevision = stream.readLong()
        // A stored null digest becomes an empty string in the returned state.
        val capabilityDigest = stream.readOptionalUtf8().orEmpty()
        val capabilitySchema = stream.readInt()
        val profileCount = stream.readInt()
        // The count is bounded before the list is built, so a value such as 100000 is rejected
        // instead of being read field by field.
        require(profileCount in 0..MAX_PROFILES) { "Desktop session profile count is invalid" }
        val profiles = (0 until profileCount).map { stream.readUtf8() }
        val capabilityExpiresAt = stream.readOptionalUtf8()
        return DesktopProtocolState(
            selectedProtocol = selectedProtocol,
            serverMinProtocol = serverMinProtocol,
            serverMaxProtocol = serverMaxProtocol,
            capabilityRevision = capabilityRevision,
            capabilityDigest = capabilityDigest,
            capabilitySchema = capabilitySchema,
            interoperabilityProfiles = profiles,
            capabilityExpiresAt = capabilityExpiresAt,
        )
    }

    private fun DataOutputStream.writeOptionalUtf8(value: String?) {
        if (value == null) {
            // A length of -1 marks null, which keeps it distinct from an empty string written as
            // length 0.
            writeInt(-1)
            return
        }
        val bytes = value.toByteArray(Charsets.UTF_8)
        // For example, a 5000-byte value fails here before any of it is written.
        require(bytes.size <= MAX_TEXT_BYTES) { "Desktop session optional text length is invalid" }
        try {
            writeInt(bytes.size)
            write(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    private fun DataInputStream.readOptionalUtf8(): String? {
        val length = readInt()
        if (length == -1) return null
        // A length of 0 decodes to an empty string; other negative values, or values above 4096,
        // fail.
        require(length in 0..MAX_TEXT_BYTES) { "Desktop session optional text length is invalid" }
        // readNBytes returns fewer bytes at end of stream instead of throwing, so the size check
        // below detects truncation.
        val bytes = readNBytes(length)
        require(bytes.size == length) { "Desktop session optional text is truncated" }
        return try {
            bytes.toString(Charsets.UTF_8)
        } finally {
            bytes.fill(0)
        }
    }

    private fun DataOutputStream.writeUtf8(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // Unlike optional text, an empty required string is rejected, matching the 1..maximum
        // check on read.
        require(bytes.size in 1..MAX_TEXT_BYTES) { "Desktop session text length is invalid" }
        writeInt(bytes.size)
        write(bytes)
        bytes.fill(0)
    }

    private fun DataOutputStream.writeSecret(bytes: ByteArray) {
        require(bytes.size in 1..MAX_SECRET_BYTES) { "Desktop session secret length is invalid" }
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.readUtf8(): String {
        val length = readBoundedLength(MAX_TEXT_BYTES)
        val bytes = readNBytes(length)
        require(bytes.size == length) { "Desktop session text is truncated" }
        return try {
            bytes.toString(Charsets.UTF_8)
        } finally {
            bytes.fill(0)
        }
    }

    private fun DataInputStream.readSecret(): ByteArray {
        val length = readBoundedLength(MAX_SECRET_BYTES)
        // The caller owns the returned array; decode zeroes it on failure and after construction.
        return readNBytes(length).also { require(it.size == length) { "Desktop session secret is truncated" } }
    }

    private fun DataInputStream.readBoundedLength(maximum: Int): Int {
        val length = readInt()
        // For example, a secret length of 0 or 20000 fails here.
        require(length in 1..maximum) { "Desktop session field length is invalid" }
        return length
    }
}
