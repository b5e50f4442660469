/*
 * Holds one updater public key and the inclusive manifest sequence range it covers, rejecting a
 * malformed id, key size or range at construction.
 */
package com.talvira.desktop.core.integration

data class WindowsUpdateTrustKey(
    val keyId: String,
    val publicKeyX509: ByteArray,
    val validFromManifestSequence: Long,
    val validThroughManifestSequence: Long,
    val revoked: Boolean,
) {
    init {
        require(keyId.matches(Regex("[a-z0-9][a-z0-9._-]{0,95}")))
        require(publicKeyX509.size in 32..256)
        require(validFromManifestSequence >= 0)
        // Equal bounds are allowed, so a key may cover a single sequence.
        require(validThroughManifestSequence >= validFromManifestSequence)
    }
}
