/*
 * Holds an Authenticode check result: chain and timestamp trust, publisher subject,
 * leaf-certificate SHA-256.
 */
package com.talvira.desktop.core.integration

data class WindowsAuthenticodeEvidence(
    val chainTrusted: Boolean,
    val timestampTrusted: Boolean,
    val publisherSubject: String,
    val leafCertificateSha256: String,
)
