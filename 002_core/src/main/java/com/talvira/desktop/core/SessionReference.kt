/*
 * Identifies a session by its owner id and device id.
 */
package com.talvira.desktop.core

data class SessionReference(val ownerId: String, val deviceId: String)
