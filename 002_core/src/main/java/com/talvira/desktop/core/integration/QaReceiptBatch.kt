/*
 * Groups receipt intents under one operation id, state and SHA-256 digest.
 */
package com.talvira.desktop.core.integration

internal data class QaReceiptBatch(
    val operationId: String,
    val state: QaReceiptState,
    val intents: List<QaReceiptIntent>,
    val digestSha256: String,
)
