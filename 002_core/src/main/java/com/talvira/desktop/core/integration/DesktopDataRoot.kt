/*
 * Hashes strings with SHA-256 into lowercase hex; bindingDigest hashes a versioned prefix followed
 * by NUL-separated channel id, origin and protocol.
 */
package com.talvira.desktop.core.integration

import java.net.URI
import java.security.MessageDigest

internal fun bindingDigest(channelId: String, origin: URI, protocol: Int): String =
    sha256("talvira.desktop.storage-binding.v1\u0000$channelId\u0000${origin.toASCIIString()}\u0000$protocol")

internal fun sha256(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { String.format("%02x", it) }
