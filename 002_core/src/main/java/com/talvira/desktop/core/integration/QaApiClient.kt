package com.talvira.desktop.core.integration

import java.net.http.HttpClient
import java.time.Duration
import org.json.JSONObject

/**
 * One client for every request, pinned to HTTP/1.1; only connecting is capped at five seconds.
 */
private val SharedQaHttpClient: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5L)).version(HttpClient.Version.HTTP_1_1).build()

fun qaForegroundPresencePayload(active: Boolean, syncAppliedRevision: Long?): JSONObject {
    // Negative revisions throw before any JSON is built; zero is accepted.
    syncAppliedRevision?.let { revision ->
        if (revision < 0L) {
            throw IllegalArgumentException("Applied sync revision is invalid")
        }
    }
    return JSONObject()
        .put("active", active)
        .apply {
            // Null omits the key: (true, null) gives {"active":true}, (true, 7) adds
            // "sync_applied_revision":7.
            syncAppliedRevision?.let { put("sync_applied_revision", it) }
        }
}
