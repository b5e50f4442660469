/*
 * Holds a negotiated protocol and capability snapshot, and validates every field combination in
 * init so an invalid instance can't be constructed. Any failed check throws
 * IllegalArgumentException. Protocol 3 requires a well-formed digest and an expiry, while protocol
 * 2 forbids interoperability profiles. legacyV2 supplies the minimal valid protocol-2 state.
 */
package com.talvira.desktop.core.storage

data class DesktopProtocolState(
    val selectedProtocol: Int,
    val serverMinProtocol: Int,
    val serverMaxProtocol: Int,
    val capabilityRevision: Long,
    val capabilityDigest: String,
    val capabilitySchema: Int,
    val interoperabilityProfiles: List<String>,
    val capabilityExpiresAt: String?,
) {
    init {
        require(selectedProtocol in 2..3) { "Selected protocol is unsupported" }
        // Example: min 2 and max 3 pass, while min 3 and max 2 fail because max must be at least
        // min.
        require(serverMinProtocol in 1..100 && serverMaxProtocol in serverMinProtocol..100) {
            "Server protocol range is invalid"
        }
        require(selectedProtocol in serverMinProtocol..serverMaxProtocol) {
            "Selected protocol is outside the server range"
        }
        require(capabilityRevision >= 1) { "Capability revision is invalid" }
        require(capabilitySchema == 1) { "Capability document schema is unsupported" }
        require(interoperabilityProfiles.size <= 64) { "Too many interoperability profiles" }
        // Comparing to distinct().sorted() rejects both ["b", "a"] (unsorted) and ["a", "a"]
        // (duplicate).
        require(interoperabilityProfiles == interoperabilityProfiles.distinct().sorted()) {
            "Interoperability profiles must be unique and sorted"
        }
        require(interoperabilityProfiles.all(PROFILE_PATTERN::matches)) {
            "Interoperability profile identifier is invalid"
        }
        // The digest and expiry are only checked for protocol 3, so a protocol-2 state may leave
        // them empty or null.
        if (selectedProtocol == 3) {
            require(DIGEST_PATTERN.matches(capabilityDigest)) { "Capability digest is invalid" }
            requireNotNull(capabilityExpiresAt?.takeIf(String::isNotBlank)) {
                "Protocol-3 capability expiry is missing"
            }
        } else {
            require(interoperabilityProfiles.isEmpty()) {
                "Protocol-2 session cannot activate profiles"
            }
        }
    }

    companion object {
        /**
         * The empty digest and null expiry are valid only because selectedProtocol is 2.
         */
        fun legacyV2() = DesktopProtocolState(
            selectedProtocol = 2,
            serverMinProtocol = 2,
            serverMaxProtocol = 2,
            capabilityRevision = 1,
            capabilityDigest = "",
            capabilitySchema = 1,
            interoperabilityProfiles = emptyList(),
            capabilityExpiresAt = null,
        )

        /**
         * One to 64 characters, lowercase letters and digits first, then also '.', '_' or '-'.
         */
        private val PROFILE_PATTERN = Regex("""^[a-z0-9][a-z0-9._-]{0,63}$""")
        /**
         * Exactly 64 lowercase hexadecimal characters.
         */
        private val DIGEST_PATTERN = Regex("""^[0-9a-f]{64}$""")
    }
}
