/*
 * Holds one chat message record: ciphertext, sender and recipient ids, string timestamps and
 * optional media details. Null marks an absent field, and updatedAt defaults to null.
 */
package com.talvira.desktop.core.integration

data class QaWireChatMessage(
    val id: String,
    val senderDeviceId: String,
    val senderOwnerId: String,
    val recipientOwnerId: String?,
    val ciphertext: String,
    val createdAt: String,
    val deliveredAt: String?,
    val readAt: String?,
    val listenedAt: String?,
    val mediaId: String?,
    val mediaMimeType: String?,
    val mediaSizeBytes: Int?,
    val mediaDurationSeconds: Int?,
    val updatedAt: String? = null,
)
