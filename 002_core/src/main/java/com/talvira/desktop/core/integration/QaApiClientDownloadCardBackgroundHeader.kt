package com.talvira.desktop.core.integration

import java.net.http.HttpRequest
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.AdaptedFunctionReference

// Adapts HttpRequest.Builder.header as a (name, value) callback.
internal class QaApiClientDownloadCardBackgroundHeader(
    receiver: Any
) : AdaptedFunctionReference(2, receiver, HttpRequest.Builder::class.java, "header", "header(Ljava/lang/String;Ljava/lang/String;)Ljava/net/http/HttpRequest\$Builder;", 8), Function2<String?, String?, Unit> {
    /**
     * Each call adds one header to the stored HttpRequest.Builder; the builder it returns is
     * dropped, so the callback yields Unit.
     */
    override fun invoke(p0: String?, p1: String?) {
        (this.receiver as HttpRequest.Builder).header(p0, p1)
    }
}
