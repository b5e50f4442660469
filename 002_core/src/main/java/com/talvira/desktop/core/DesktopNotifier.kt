/*
 * Suspending contract for desktop notifications about encrypted events and per-owner
 * conversations.
 */
package com.talvira.desktop.core

interface DesktopNotifier {
    suspend fun showEncryptedEventAvailable()
    suspend fun clearConversation(ownerId: String)
}
