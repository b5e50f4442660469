/*
 * Describes one queued edit or delete of a message; edits carry ciphertext, deletes leave it null.
 */
package com.talvira.desktop.core.integration

data class QaChatMutationCommand(
    val operationId: String,
    val action: QaChatMutationAction,
    val messageId: String,
    val expectedUpdatedAt: String,
    val ciphertext: String? = null,
)
