/*
 * Holds one conversation message as an immutable value, pairing its text with delivery, read and
 * listen fields and optional media and voice details.
 */
package com.talvira.desktop.core.integration

/**
 * Six fields are required; every other field defaults to null, empty or true, so a text-only entry
 * needs none of them.
 */
data class QaConversationEntry(
    val id: String,
    val peerOwnerId: String,
    val senderOwnerId: String,
    val text: String,
    val createdAt: String,
    val pending: Boolean,
    val deliveredAt: String? = null,
    val readAt: String? = null,
    val listenedAt: String? = null,
    val mediaId: String? = null,
    val mediaMimeType: String? = null,
    val mediaSizeBytes: Int? = null,
    val mediaDurationSeconds: Int? = null,
    val mediaFileName: String? = null,
    val mediaCaption: String = "",
    val mediaKind: MediaMetadata.Kind? = null,
    val updatedAt: String? = null,
    val voiceWaveform: List<Float> = emptyList(),
    val voiceMetadata: MediaMetadata.Voice? = null,
    val authenticatedDecryption: Boolean = true,
)
