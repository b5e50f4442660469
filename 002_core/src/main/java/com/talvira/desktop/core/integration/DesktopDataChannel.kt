/*
 * Describes where a desktop data channel talks to and stores data: an id, an API origin, a
 * protocol version and a relative directory. Instances come only from the production or
 * isolated-QA factories. A storage binding digest ties the id, origin and protocol together, and
 * markerBytes writes all of them as UTF-8 key=value lines.
 */
package com.talvira.desktop.core.integration

import java.net.URI

internal class DesktopDataChannel private constructor(
    val channelId: String,
    val apiOrigin: URI,
    val protocolVersion: Int,
    internal val relativeDirectory: List<String>,
) {
    val storageBinding = DesktopStorageBinding(
        channelId = channelId,
        bindingSha256 = bindingDigest(channelId, apiOrigin, protocolVersion),
    )

    /**
     * The origin must be an absolute URI with path "/" and no user info, query or fragment, and
     * the protocol must be 2 or 3. Each directory segment is 1 to 96 lowercase letters, digits,
     * dots, underscores or hyphens, starting with a letter or digit.
     */
    init {
        require(apiOrigin.isAbsolute && apiOrigin.rawUserInfo == null && apiOrigin.rawQuery == null && apiOrigin.rawFragment == null)
        require(apiOrigin.rawPath == "/" && protocolVersion in 2..3)
        require(relativeDirectory.isNotEmpty() && relativeDirectory.all { it.matches(Regex("^[a-z0-9][a-z0-9._-]{0,95}$")) })
    }

    internal fun markerBytes(): ByteArray =
        "schema_version=1\nchannel_id=$channelId\napi_origin=${apiOrigin.toASCIIString()}\nprotocol=$protocolVersion\nbinding_sha256=${storageBinding.bindingSha256}\n"
            .toByteArray(Charsets.UTF_8)

    companion object {
        fun production(): DesktopDataChannel =
            DesktopDataChannel(
                channelId = "production-v3",
                apiOrigin = ProductionDesktopDataChannel.API_ORIGIN,
                protocolVersion = 3,
                relativeDirectory = listOf("channels", "production-v3"),
            )

        // The 64-hex-character SHA-256 of the base URI names the QA directory, and its first 32
        // characters go into the channel id.
        fun isolatedQa(config: IsolatedQaConfig): DesktopDataChannel {
            val authority = sha256(
                "talvira.desktop.isolated-qa-authority.v1\u0000${config.baseUri.toASCIIString()}",
            )
            return DesktopDataChannel(
                channelId = "isolated-qa-${authority.take(32)}",
                apiOrigin = config.baseUri,
                protocolVersion = IsolatedQaConfig.PROTOCOL_VERSION.toInt(),
                relativeDirectory = listOf("channels", "isolated-qa", authority),
            )
        }
    }
}
