/*
 * Immutable value holding active typing owners and message-id string mappings.
 */
package com.talvira.desktop.core.integration

data class QaTypingPresentation(
    val activeOwnerIds: Set<String> = emptySet(),
    val morphingMessageIds: Map<String, String> = emptyMap(),
)
