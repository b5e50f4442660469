/*
 * Records that one message should receive one receipt state.
 */
package com.talvira.desktop.core.integration

internal data class QaReceiptIntent(val messageId: String, val state: QaReceiptState)
