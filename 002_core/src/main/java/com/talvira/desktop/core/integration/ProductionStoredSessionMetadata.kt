package com.talvira.desktop.core.integration

/**
 * Session storage evidence.
 *
 * Tokens and signing-key material have no representation in this model.
 */
data class ProductionStoredSessionMetadata(
    val selectedProtocol: Int?,
    val storageBinding: DesktopStorageBinding?,
)
