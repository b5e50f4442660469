/*
 * Validates an opt-in QA endpoint so that it can only be plain HTTP to a loopback host with an
 * explicit port. fromEnvironment returns null when QA is off, and create does the checks. The
 * private constructor means every instance has passed them, and resolve and realtimeUri reuse its
 * host and port.
 */
package com.talvira.desktop.core.integration

import java.net.InetAddress
import java.net.URI

class IsolatedQaConfig private constructor(
    val baseUri: URI,
) {
    /**
     * Uses the same host and port as the base, with the ws scheme and a fixed path.
     */
    val realtimeUri: URI = URI("ws", null, baseUri.host, baseUri.port, "/v1/realtime", null, null)

    fun resolve(path: String): URI {
        require(path.startsWith('/')) { "QA API path must be absolute" }
        return baseUri.resolve(path)
    }

    override fun toString(): String = "IsolatedQaConfig(loopback=${baseUri.host}:${baseUri.port})"

    companion object {
        const val ENABLE_ENV = "MELRONEX_QA_ENABLED"
        const val BASE_URL_ENV = "MELRONEX_QA_BASE_URL"
        const val PROTOCOL_VERSION = "2"

        fun fromEnvironment(environment: Map<String, String> = System.getenv()): IsolatedQaConfig? {
            // A missing flag, or any value other than true ignoring case, disables QA. Once QA is
            // enabled, a missing URL throws.
            if (!environment[ENABLE_ENV].equals("true", ignoreCase = true)) return null
            return create(
                environment[BASE_URL_ENV]
                    ?: throw QaConfigurationException("$BASE_URL_ENV is required when isolated QA is enabled"),
            )
        }

        fun create(value: String): IsolatedQaConfig {
            val uri = try {
                URI(value.trim())
            } catch (error: Exception) {
                throw QaConfigurationException("Isolated QA URL is invalid")
            }
            if (uri.scheme != "http") {
                throw QaConfigurationException("Isolated QA requires loopback HTTP")
            }
            if (uri.userInfo != null || uri.query != null || uri.fragment != null) {
                throw QaConfigurationException("Isolated QA URL cannot contain credentials, query, or fragment")
            }
            if (uri.path !in listOf("", "/")) throw QaConfigurationException("Isolated QA URL cannot contain a path")
            // URI reports -1 when no port is given, so a URL without one fails here.
            if (uri.port !in 1..65535) throw QaConfigurationException("Isolated QA URL requires an explicit port")
            val host = uri.host ?: throw QaConfigurationException("Isolated QA host is missing")
            val address = try {
                InetAddress.getByName(host)
            } catch (error: Exception) {
                throw QaConfigurationException("Isolated QA host cannot be resolved")
            }
            // The check runs on the resolved address, so a host name passes only if it resolves to
            // a loopback address.
            if (!address.isLoopbackAddress) throw QaConfigurationException("Only a loopback QA server is allowed")
            return IsolatedQaConfig(URI("http", null, host, uri.port, "/", null, null))
        }
    }
}
