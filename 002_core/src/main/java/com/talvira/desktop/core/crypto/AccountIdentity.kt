/*
 * Holds an account's private and public keys as base64 strings.
 */
package com.talvira.desktop.core.crypto

data class AccountIdentity(
    val privateKeyBase64: String,
    val publicKeyBase64: String,
)
