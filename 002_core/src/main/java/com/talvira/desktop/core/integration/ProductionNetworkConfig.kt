/*
 * Holds the fixed production API and realtime endpoints and checks every outgoing request URI
 * against them. resolveApiPath turns a caller-supplied path-and-query into a full https URI in
 * stages: it rejects control characters and backslashes, rejects anything that parses with a
 * scheme, authority or fragment, resolves the rest against apiAuthority, then hands the result to
 * requireExactApiUri. requireExactApiUri re-checks scheme, host, port, userinfo, fragment and
 * query, so it also guards URIs built elsewhere. Both routes end in validateApiPath, which limits
 * paths to /v1 and rejects encoded separators and dot segments. Every failure raises
 * ProductionNetworkConfigurationException.
 */
package com.talvira.desktop.core.integration

import java.net.URI

/**
 * Desktop-local production constants.
 */
object ProductionNetworkConfig {
    private const val API_HOST = "service.example"
    private const val REALTIME_PATH = "/v1/realtime"
    const val API_AUTHORITY_TEXT = "https://service.example/"
    const val PROTOCOL_VERSION = "3"
    const val DATA_CHANNEL_ID = "production-v3"
    const val API_NETWORK_ACTIVATION_ENABLED = true
    const val UPDATER_NETWORK_ACTIVATION_ENABLED = true
    const val VOICE_CAPABILITY_ADVERTISEMENT_ENABLED = true

    val apiAuthority: URI = URI(API_AUTHORITY_TEXT)
    val realtimeUri: URI = URI(
        "wss",
        null,
        apiAuthority.host,
        -1,
        REALTIME_PATH,
        null,
        null,
    )

    /**
     * Recomputed on each read from realtimeUri, so the text and the URI object cannot drift apart.
     */
    val REALTIME_URI_TEXT: String
        get() = realtimeUri.toASCIIString()

    /**
     * Matches percent-encoded dot, slash and backslash in either letter case, so a form such as
     * %2F cannot slip past the literal segment checks.
     */
    private val ambiguousPathEscape = Regex("%(?:2e|2f|5c)", RegexOption.IGNORE_CASE)

    /**
     * Returns a structurally relative production path or throws. Protocol,
     * host, authority, userinfo, custom ports, and fragments cannot be supplied;
     * encoded dot, slash, and backslash forms must not influence authority.
     */
    fun resolveApiPath(pathAndQuery: String): URI {
        if (pathAndQuery.any { character -> character == '\\' || character.isISOControl() }) {
            throw ProductionNetworkConfigurationException(
                "Production API path contains forbidden characters",
            )
        }
        // A leading "//" would parse as a network-path reference whose first segment becomes the
        // authority, for example "//other.host/v1".
        if (!pathAndQuery.startsWith('/') || pathAndQuery.startsWith("//")) {
            throw ProductionNetworkConfigurationException(
                "Production API path must be an absolute single-slash path",
            )
        }
        // Syntax errors such as unescaped spaces are reported as configuration errors rather than
        // leaking URISyntaxException.
        val reference = try {
            URI(pathAndQuery)
        } catch (_: Exception) {
            throw ProductionNetworkConfigurationException("Production API path is invalid")
        }
        // Catches what survives the prefix checks but still parses with authority-changing parts,
        // for example "/v1/items#frag" with a fragment.
        if (reference.isAbsolute || reference.isOpaque ||
            reference.rawAuthority != null || reference.fragment != null
        ) {
            throw ProductionNetworkConfigurationException(
                "Production API path cannot change authority or contain a fragment",
            )
        }
        validateApiPath(reference.rawPath)
        return requireExactApiUri(apiAuthority.resolve(reference))
    }

    fun requireExactApiUri(uri: URI): URI {
        if (
            uri.isOpaque ||
            uri.scheme != "https" ||
            uri.host != API_HOST ||
            uri.rawAuthority != API_HOST ||
            uri.port != -1 ||
            uri.userInfo != null ||
            uri.fragment != null
        ) {
            throw ProductionNetworkConfigurationException(
                "Production request is outside the configured API authority",
            )
        }
        // The raw query is otherwise passed through unchanged; only control characters are
        // refused.
        if (uri.rawQuery?.any { character -> character.isISOControl() } == true) {
            throw ProductionNetworkConfigurationException(
                "Production API query contains forbidden characters",
            )
        }
        validateApiPath(uri.rawPath)
        return uri
    }

    fun requireExactRealtimeUri(uri: URI): URI {
        if (uri != realtimeUri) {
            throw ProductionNetworkConfigurationException(
                "Production realtime endpoint is not the configured endpoint",
            )
        }
        return uri
    }

    /**
     * Unlike the other checks, this gate throws a plain IllegalStateException rather than a
     * configuration exception.
     */
    fun requireUpdaterNetworkActivation() {
        if (!UPDATER_NETWORK_ACTIVATION_ENABLED) {
            throw IllegalStateException(
                "Production Desktop updater networking remains disabled by the coordinated activation gate",
            )
        }
    }

    private fun validateApiPath(rawPath: String?) {
        val path = rawPath ?: throw ProductionNetworkConfigurationException(
            "Production API path is missing",
        )
        // Repeated here because requireExactApiUri can be called directly with URIs that never
        // went through resolveApiPath.
        if (!path.startsWith('/') || path.startsWith("//") || '\\' in path) {
            throw ProductionNetworkConfigurationException("Production API path is ambiguous")
        }
        // "/v1" and "/v1/users" pass, but "/v10" and "/v2/x" fail, since a bare prefix match would
        // accept "/v10".
        if (path != "/v1" && !path.startsWith("/v1/")) {
            throw ProductionNetworkConfigurationException(
                "Production requests are restricted to API v1 paths",
            )
        }
        if (ambiguousPathEscape.containsMatchIn(path)) {
            throw ProductionNetworkConfigurationException(
                "Production API path contains an ambiguous escape",
            )
        }
        // "/v1/../admin" splits into "", "v1", "..", "admin", and the ".." segment causes
        // rejection.
        if (path.split('/').any { segment -> segment == "." || segment == ".." }) {
            throw ProductionNetworkConfigurationException(
                "Production API path cannot contain dot segments",
            )
        }
    }
}
