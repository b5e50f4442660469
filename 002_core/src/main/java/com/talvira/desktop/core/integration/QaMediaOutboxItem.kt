/*
 * Holds one media outbox entry: encrypted payload, message ciphertext and separate idempotency
 * keys; uploadedMediaId defaults to null.
 */
package com.talvira.desktop.core.integration

data class QaMediaOutboxItem(
    val id: String,
    val recipientOwnerId: String,
    val mimeType: String,
    val durationSeconds: Int?,
    val encryptedPayload: String,
    val messageCiphertext: String,
    val mediaIdempotencyKey: String,
    val messageIdempotencyKey: String,
    val uploadedMediaId: String? = null
)
