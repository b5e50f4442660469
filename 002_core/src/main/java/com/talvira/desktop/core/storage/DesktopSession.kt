package com.talvira.desktop.core.storage

import com.talvira.desktop.core.integration.DesktopStorageBinding

/**
 * An enrolled device session. The constructor copies the three secret arrays, so callers may zero
 * theirs at once; the use* lenders hand out a copy that is zeroed after the block, and close zeroes
 * the secrets held here.
 */
class DesktopSession(
    val ownerId: String,
    val nickname: String,
    val deviceId: String,
    deviceToken: ByteArray,
    privateKey: ByteArray,
    publicKey: ByteArray,
    val protocolState: DesktopProtocolState,
    val storageBinding: DesktopStorageBinding? = null,
) : AutoCloseable {
    private val deviceToken = deviceToken.copyOf()
    private val privateKey = privateKey.copyOf()
    private val publicKey = publicKey.copyOf()
    private var closed = false

    fun <T> useDeviceToken(block: (ByteArray) -> T): T = lend(deviceToken, block)

    fun <T> usePrivateKey(block: (ByteArray) -> T): T = lend(privateKey, block)

    fun <T> usePublicKey(block: (ByteArray) -> T): T = lend(publicKey, block)

    /** Returns an independent session; closing either one leaves the other intact. */
    fun withProtocolState(state: DesktopProtocolState): DesktopSession = copy(state, storageBinding)

    fun withStorageBinding(binding: DesktopStorageBinding): DesktopSession = copy(protocolState, binding)

    override fun close() {
        synchronized(this) {
            closed = true
            deviceToken.fill(0)
            privateKey.fill(0)
            publicKey.fill(0)
        }
    }

    override fun toString(): String =
        "DesktopSession(ownerId=$ownerId, deviceId=$deviceId, protocol=${protocolState.selectedProtocol}, " +
            "channel=${storageBinding?.channelId}, secrets=<redacted>)"

    private fun copy(state: DesktopProtocolState, binding: DesktopStorageBinding?): DesktopSession =
        synchronized(this) {
            check(!closed) { "Desktop session is closed" }
            DesktopSession(ownerId, nickname, deviceId, deviceToken, privateKey, publicKey, state, binding)
        }

    private fun <T> lend(secret: ByteArray, block: (ByteArray) -> T): T {
        val copy = synchronized(this) {
            check(!closed) { "Desktop session is closed" }
            secret.copyOf()
        }
        return try {
            block(copy)
        } finally {
            copy.fill(0)
        }
    }
}
