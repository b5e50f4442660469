/*
 * Single-method interface that replaces stored content with a serialized string, or with null.
 */
package com.talvira.desktop.core.integration

internal fun interface QaChatMutationPersistence {
    fun replace(serialized: String?)
}
