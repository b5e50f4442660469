package com.talvira.desktop.core.integration

/** Status code, body bytes and headers of a production HTTP response. */
data class ProductionHttpWireResponse(
    val statusCode: Int,
    val body: ByteArray,
    val headers: Map<String, List<String>> = emptyMap(),
)
