/*
 * Creates one ChatCrypto per peer owner id and public key pair on first use, then reuses it. close
 * closes every cached instance and empties the map.
 */
package com.talvira.desktop.core.integration

import com.talvira.desktop.core.crypto.ChatCrypto

class MaterializationConversationCryptoCache(
    private val create: (ownerId: String, publicKey: String) -> ChatCrypto,
) : AutoCloseable {
    private val values = LinkedHashMap<Pair<String, String>, ChatCrypto>()

    fun get(peerOwnerId: String, peerPublicKey: String): ChatCrypto =
        values.getOrPut(peerOwnerId to peerPublicKey) { create(peerOwnerId, peerPublicKey) }

    override fun close() {
        values.values.forEach { it.close() }
        values.clear()
    }
}
