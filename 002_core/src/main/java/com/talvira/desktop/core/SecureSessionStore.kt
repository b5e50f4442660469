/*
 * Suspending store that loads a nullable saved session reference and can clear it.
 */
package com.talvira.desktop.core

interface SecureSessionStore {
    suspend fun loadReference(): SessionReference?
    suspend fun clear()
}
