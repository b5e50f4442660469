/*
 * Indexes keys by id and decides whether a given key may sign a manifest at a given sequence.
 * requireTrusted returns the key only if it exists, is not revoked and its inclusive range
 * contains the sequence; otherwise it throws. Each of the two factory methods builds a registry
 * holding exactly one key.
 */
package com.talvira.desktop.core.integration

import java.util.Base64

class WindowsUpdateTrustRegistry(keys: List<WindowsUpdateTrustKey>) {
    private val byId = keys.associateBy(WindowsUpdateTrustKey::keyId)

    init {
        // associateBy keeps only the last key for each id, so a map smaller than the list means an
        // id was repeated.
        require(byId.size == keys.size) { "Duplicate updater trust key" }
    }

    fun requireTrusted(keyId: String, manifestSequence: Long): WindowsUpdateTrustKey {
        // An unknown id throws IllegalStateException, while the revocation and range checks below
        // throw IllegalArgumentException.
        val key = checkNotNull(byId[keyId]) { "Unknown updater trust key" }
        require(!key.revoked) { "Updater trust key is revoked" }
        // Both bounds are inclusive: with the range 1..999, sequence 999 passes and 1000 fails.
        require(manifestSequence in key.validFromManifestSequence..key.validThroughManifestSequence) {
            "Manifest sequence is outside updater key validity"
        }
        return key
    }

    companion object {
        fun productionDefault(): WindowsUpdateTrustRegistry =
            WindowsUpdateTrustRegistry(
                listOf(
                    WindowsUpdateTrustKey(
                        keyId = "windows-update-ed25519-prod-2026-07",
                        publicKeyX509 = Base64.getDecoder().decode(
                            "MCowBQYDK2VwAyEAXzTnL8JxeHmQiV+oywUbCS/IlPIoZFOUna06pz/doFw=",
                        ),
                        validFromManifestSequence = 1,
                        validThroughManifestSequence = 999,
                        revoked = false,
                    ),
                ),
            )

        /**
         * Its range 1000..1999 does not overlap the other factory's 1..999, so no sequence passes
         * both registries.
         */
        fun qaOnlyDefault(): WindowsUpdateTrustRegistry =
            WindowsUpdateTrustRegistry(
                listOf(
                    WindowsUpdateTrustKey(
                        keyId = "qa-windows-manifest-ed25519-2026-01",
                        publicKeyX509 = Base64.getDecoder().decode(
                            "MCowBQYDK2VwAyEAkMTHmCsc1x+ABvDWQqTkpECDlT9hbWs6EIhkSD7HRSc=",
                        ),
                        validFromManifestSequence = 1000,
                        validThroughManifestSequence = 1999,
                        revoked = false,
                    ),
                ),
            )
    }
}
