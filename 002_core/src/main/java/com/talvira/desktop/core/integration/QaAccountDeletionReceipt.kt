package com.talvira.desktop.core.integration

/** Receipt of an account deletion, carrying aggregate counts of deleted records. */
data class QaAccountDeletionReceipt(
    val accountId: String,
    val deletedAt: String,
    val reason: String,
    val deletedCounts: Map<String, Long>,
)
