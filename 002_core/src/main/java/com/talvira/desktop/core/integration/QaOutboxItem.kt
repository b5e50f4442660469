/*
 * Holds one text outbox entry: recipient, ciphertext and its idempotency key.
 */
package com.talvira.desktop.core.integration

data class QaOutboxItem(
    val id: String,
    val recipientOwnerId: String,
    val ciphertext: String,
    val idempotencyKey: String
)
