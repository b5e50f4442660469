package com.talvira.desktop.core.integration

import java.net.http.WebSocket
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.AdaptedFunctionReference

// Adapts WebSocket.Builder.header as a (name, value) callback.
internal class QaApiClientConnectRealtimeHeader(
    receiver: Any
) : AdaptedFunctionReference(2, receiver, WebSocket.Builder::class.java, "header", "header(Ljava/lang/String;Ljava/lang/String;)Ljava/net/http/WebSocket\$Builder;", 8), Function2<String?, String?, Unit> {
    /**
     * Each call adds one header to the stored WebSocket.Builder; the builder it returns is
     * dropped, so the callback yields Unit.
     */
    override fun invoke(p0: String?, p1: String?) {
        (this.receiver as WebSocket.Builder).header(p0, p1)
    }
}
