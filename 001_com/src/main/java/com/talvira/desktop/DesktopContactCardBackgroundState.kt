/*
 * Holds the card-background editing state: the own descriptor and path, contact paths keyed by
 * string, a saving flag, error text and a generation counter, all defaulting to empty.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.QaCardBackgroundDescriptor
import java.nio.file.Path

data class DesktopContactCardBackgroundState(
    val ownDescriptor: QaCardBackgroundDescriptor? = null,
    val ownPath: Path? = null,
    val contactPaths: Map<String, Path> = emptyMap(),
    val saving: Boolean = false,
    val error: String? = null,
    val generation: Long = 0L
)
