package com.talvira.desktop.core.integration

/**
 * Equality compares all four fields, so a matching digest alone does not make them equal.
 */
data class QaV3OperationIdentity(
    val kind: String,
    val operationId: String,
    val canonicalUtf8: String,
    val digestSha256: String,
)
