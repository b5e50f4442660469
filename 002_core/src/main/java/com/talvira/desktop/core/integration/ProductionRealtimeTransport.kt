/*
 * Opens the authenticated realtime websocket. It confirms the fixed endpoint and the activation
 * gate, then copies the session's authentication headers onto a builder from the shared client and
 * connects asynchronously.
 */
package com.talvira.desktop.core.integration

import com.talvira.desktop.core.storage.DesktopSession
import java.net.http.WebSocket
import java.time.Instant
import java.util.concurrent.CompletableFuture

/** Production wiring for the authenticated realtime connection. */
object ProductionRealtimeTransport {
    fun connectAuthenticated(
        session: DesktopSession,
        listener: WebSocket.Listener,
        now: Instant = Instant.now(),
    ): CompletableFuture<WebSocket> {
        val realtimeUri = ProductionNetworkConfig.requireExactRealtimeUri(
            ProductionNetworkConfig.realtimeUri,
        )
        ProductionProtocolV3Policy.requireNetworkActivation()
        val builder = sharedProductionHttpClient.newWebSocketBuilder()
        // Header building runs synchronously, so a rejected session throws here, before any
        // connection attempt starts.
        productionAuthenticationHeaders(
            session,
            ProductionAuthenticationMode.Normal,
            null,
            now,
        ).forEach { (name, value) -> builder.header(name, value) }
        return builder.buildAsync(realtimeUri, listener)
    }
}
