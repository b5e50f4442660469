/*
 * Receipt returned after a chat message deletion: the message ID and deletion time.
 */
package com.talvira.desktop.core.integration

data class QaChatMessageDeletionReceipt(
    val messageId: String,
    val deletedAt: String
)
