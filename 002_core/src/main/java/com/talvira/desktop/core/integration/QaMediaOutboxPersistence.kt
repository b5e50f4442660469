/*
 * Internal fun interface, so any lambda taking a nullable String implements replace.
 */
package com.talvira.desktop.core.integration

internal fun interface QaMediaOutboxPersistence {
    fun replace(serialized: String?)
}
