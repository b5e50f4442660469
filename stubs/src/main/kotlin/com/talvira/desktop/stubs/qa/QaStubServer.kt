// Stand-in for the isolated-QA chat server (not the real server), for tests and local runs of the
// Desktop client's QA channel. HTTP and the realtime WebSocket share one loopback port (Javalin).
//
// Start (README):  mvn -B -q install -DskipTests
//   java -cp "stubs/target/desktop-stubs-1.0.0.jar:$(cat stubs/target/classpath.txt)" \
//     com.talvira.desktop.stubs.qa.QaStubServerKt --port 8787
// then run the client with MELRONEX_QA_ENABLED=true MELRONEX_QA_BASE_URL=http://127.0.0.1:8787
// In tests: QaStubServer.start().use { server -> ... server.baseUrl ... }
// Production channel (https://service.example/ over TLS on 127.0.0.1:443, same API): see QaStubTls.kt;
//   --tls-port 443 --tls-keystore FILE.p12 --tls-password PW [--tls-proxy-port N]
//
// Client API (shared/notes/proto.md §2): POST /v1/accounts/register|restore (protocol 2 or 3),
// GET|PUT /v1/devices/current/capabilities, GET /v1/interoperability/voice,
// GET /v1/sync/v3/snapshot/page, GET /v1/sync/v3/snapshot, GET /v1/sync/v3/delta, GET /v1/sync,
// GET /v1/sync/delta, POST /v1/chat/messages, PUT|DELETE /v1/chat/messages/{id},
// POST /v1/chat/receipts, POST /v1/signals, POST /v1/signals/{id}/ack|cancel, POST /v1/chat/media,
// GET /v1/chat/media/{id}, GET /v1/accounts/appearance, PUT|DELETE /v1/accounts/card-background,
// GET /v1/accounts/{owner}/card-background?v=R, PUT /v1/presence/foreground,
// DELETE /v1/devices/current, DELETE /v1/accounts/current, WebSocket /v1/realtime.
//
// Locations (the desktop never uploads them; a phone does). Every other live account sees them:
//   POST   /v1/locations   (Bearer token of the phone's own device, e.g. one registered with
//                           "platform":"android" over protocol 2)
//   DELETE /v1/locations   (stop sharing)
//   POST   /qa-stub/locations            test hook without a token; names the account:
//   DELETE /qa-stub/locations/{owner_id}
//     curl -X POST http://127.0.0.1:8787/qa-stub/locations -H 'Content-Type: application/json' \
//       -d '{"nickname":"alice","latitude":55.75,"longitude":37.62,"accuracy_m":12,
//            "battery_percent":80,"timezone_id":"Europe/Moscow"}'
//   Body: owner_id or nickname (hook only), latitude, longitude, optional accuracy_m,
//   battery_percent, captured_at (ISO instant; default now), timezone_id, device_id, model.
// GET /qa-stub/health answers {"ok":true} once the server is up.
//
// Releases (QaStubReleases.kt; 404 until configured): GET /v1/app/desktop/dictation-models/manifest,
// GET /v1/app/desktop/dictation-models/artifacts/{model_id}.zip, GET /v1/qa/windows-updater/manifest,
// GET /v1/qa/windows-updater/artifacts/{file}.msi, and the production-shaped
// GET /v1/app/windows/update-manifest with GET /v1/app/windows/artifacts/{file}.msi.
package com.talvira.desktop.stubs.qa

import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.http.HandlerType
import io.javalin.http.UnauthorizedResponse
import io.javalin.websocket.WsContext
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.ServerConnector
import java.time.Duration
import org.json.JSONException
import org.json.JSONObject

private val OPERATION_ID = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{7,99}$")

/** How a route authenticates: none, a read, a durable mutation (operation ID under protocol 3), an
 * ephemeral mutation, or a capability refresh (no revision/digest headers). */
private enum class Mode { Open, Read, Durable, Ephemeral, Capability }

/** One request as the store sees it. */
class QaStubRequest(val ctx: Context, val caller: QaStubCaller?, val protocol: Int) {
    val body: String by lazy { ctx.body() }
    fun json(): JSONObject = if (body.isBlank()) fail(400, "invalid_request", "A JSON body is required") else JSONObject(body)
    fun caller(): QaStubCaller = caller!!
    fun path(name: String): String = ctx.pathParam(name)
    fun query(name: String): String? = ctx.queryParam(name)
    fun header(name: String): String? = ctx.header(name)
}

class QaStubServer private constructor(val store: QaStubStore, port: Int, tls: QaStubTls?) : AutoCloseable {
    /** Open realtime sockets by device ID, then by Jetty session ID; guarded by [store]. */
    private val sockets = HashMap<String, LinkedHashMap<String, WsContext>>()
    private val app: Javalin = Javalin.create { config ->
        config.showJavalinBanner = false
        config.startupWatcherEnabled = false
        config.http.maxRequestSize = 40_000_000L
        config.http.disableCompression()
        config.jetty.modifyWebSocketServletFactory { it.idleTimeout = Duration.ofMinutes(2) }
        // Javalin adds its own HTTP connector only when none is configured, so TLS mode adds both.
        tls?.let {
            config.jetty.addConnector { server, http ->
                ServerConnector(server, HttpConnectionFactory(http)).apply { host = "127.0.0.1"; this.port = port }
            }
            config.jetty.addConnector(it::connector)
        }
    }

    /** The signed dictation model catalog; null answers its manifest with 404. */
    @Volatile
    var dictation: QaStubDictationCatalog? = null

    /** The signed Windows update offer; null answers its manifests with 404. */
    @Volatile
    var updater: QaStubUpdaterRelease? = null

    val port: Int get() = app.port()
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** The local port of the TLS listener; null without TLS. */
    val tlsPort: Int? get() = (app.jettyServer().server().connectors.getOrNull(1) as ServerConnector?)?.localPort

    init {
        routes()
        realtime()
        releases()
    }

    override fun close() {
        app.stop()
    }

    private fun routes() {
        route(HandlerType.GET, "/qa-stub/health", Mode.Open) { jsonReply(JSONObject().put("ok", true)) }
        route(HandlerType.POST, "/v1/accounts/register", Mode.Open) { store.register(it.json(), it.protocol) }
        route(HandlerType.POST, "/v1/accounts/restore", Mode.Open) { store.restore(it.json(), it.protocol) }
        route(HandlerType.GET, "/v1/devices/current/capabilities", Mode.Capability) { store.capabilities(it.caller(), null) }
        route(HandlerType.PUT, "/v1/devices/current/capabilities", Mode.Capability) { store.capabilities(it.caller(), it.json()) }
        route(HandlerType.GET, "/v1/interoperability/voice", Mode.Read) {
            store.voiceEligibility(it.caller(), it.query("recipient_owner_id"))
        }
        route(HandlerType.GET, "/v1/sync/v3/snapshot/page", Mode.Read) {
            store.snapshotPageV3(it.caller(), pageLimit(it), it.query("continuation"))
        }
        route(HandlerType.GET, "/v1/sync/v3/snapshot", Mode.Read) { store.snapshotV3(it.caller()) }
        route(HandlerType.GET, "/v1/sync/v3/delta", Mode.Read) {
            store.deltaV3(it.caller(), sinceRevision(it), pageLimit(it), it.query("continuation"))
        }
        route(HandlerType.GET, "/v1/sync", Mode.Read) { store.fullSyncV2(it.caller()) }
        route(HandlerType.GET, "/v1/sync/delta", Mode.Read) { store.deltaSyncV2(it.caller(), sinceRevision(it)) }
        route(HandlerType.POST, "/v1/chat/messages", Mode.Durable, bodyIdempotency = true) {
            store.sendMessage(it.caller(), it.json())
        }
        route(HandlerType.PUT, "/v1/chat/messages/{id}", Mode.Durable) {
            store.editMessage(it.caller(), it.path("id"), it.json(), it.header("X-Klavsuts-Expected-Updated-At"))
        }
        route(HandlerType.DELETE, "/v1/chat/messages/{id}", Mode.Durable) {
            store.deleteMessage(it.caller(), it.path("id"), it.header("X-Klavsuts-Expected-Updated-At"))
        }
        route(HandlerType.POST, "/v1/chat/receipts", Mode.Durable) { store.receipts(it.caller(), it.json()) }
        route(HandlerType.POST, "/v1/signals", Mode.Durable, bodyIdempotency = true) {
            store.createSignal(it.caller(), it.json())
        }
        route(HandlerType.POST, "/v1/signals/{id}/ack", Mode.Durable) { store.resolveSignal(it.caller(), it.path("id"), true) }
        route(HandlerType.POST, "/v1/signals/{id}/cancel", Mode.Durable) { store.resolveSignal(it.caller(), it.path("id"), false) }
        route(HandlerType.POST, "/v1/chat/media", Mode.Durable, bodyIdempotency = true) { store.uploadMedia(it.caller(), it.json()) }
        route(HandlerType.GET, "/v1/chat/media/{id}", Mode.Read) { store.downloadMedia(it.caller(), it.path("id")) }
        route(HandlerType.GET, "/v1/accounts/appearance", Mode.Read) { store.appearance(it.caller()) }
        route(HandlerType.PUT, "/v1/accounts/card-background", Mode.Ephemeral) { store.updateCard(it.caller(), it.json()) }
        route(HandlerType.DELETE, "/v1/accounts/card-background", Mode.Ephemeral) { store.deleteCard(it.caller()) }
        route(HandlerType.GET, "/v1/accounts/{owner}/card-background", Mode.Read) {
            store.downloadCard(it.caller(), it.path("owner"), it.query("v"), it.header("If-None-Match"))
        }
        route(HandlerType.PUT, "/v1/presence/foreground", Mode.Ephemeral) { store.presence(it.caller(), it.json()) }
        route(HandlerType.DELETE, "/v1/devices/current", Mode.Durable) { store.deactivate(it.caller()) }
        route(HandlerType.DELETE, "/v1/accounts/current", Mode.Durable) { store.deleteAccount(it.caller(), it.json()) }
        route(HandlerType.POST, "/v1/locations", Mode.Ephemeral) {
            val caller = it.caller()
            store.reportLocation(caller.account, caller.device.id, caller.device.label, it.json())
        }
        route(HandlerType.DELETE, "/v1/locations", Mode.Ephemeral) { store.stopLocation(it.caller().account) }
        route(HandlerType.POST, "/qa-stub/locations", Mode.Open) { request ->
            val body = request.json()
            val account = body.optStr("owner_id")?.let(store.accounts::get)
                ?: body.optStr("nickname")?.let { name ->
                    store.accounts.values.firstOrNull { it.live && nicknameKey(it.nickname) == nicknameKey(name) }
                }
                ?: fail(404, "account_not_found", "No live account has that owner_id or nickname")
            store.reportLocation(
                account,
                body.optStr("device_id") ?: "qa-stub-phone-${account.id}",
                body.optStr("model") ?: "Android",
                body,
            )
        }
        route(HandlerType.DELETE, "/qa-stub/locations/{owner}", Mode.Open) { request ->
            store.stopLocation(store.accounts[request.path("owner")] ?: fail(404, "account_not_found", "No such account"))
        }
    }

    private fun pageLimit(request: QaStubRequest): Int {
        val value = request.query("page_limit")?.let { it.toIntOrNull() ?: -1 } ?: 100
        if (value !in 1..500) fail(400, "page_limit_invalid", "page_limit must be 1..500")
        return value
    }

    private fun sinceRevision(request: QaStubRequest): Long =
        request.query("since_revision")?.toLongOrNull()?.takeIf { it >= 0 }
            ?: fail(400, "since_revision_invalid", "since_revision must be a non-negative integer")

    private fun route(
        method: HandlerType,
        path: String,
        mode: Mode,
        bodyIdempotency: Boolean = false,
        block: (QaStubRequest) -> QaStubReply,
    ) {
        app.addHttpHandler(method, path) { ctx ->
            val reply = try {
                synchronized(store) { dispatch(ctx, mode, bodyIdempotency, block) }
            } catch (error: QaStubError) {
                errorReply(error.status, error.code, error.message.orEmpty())
            } catch (error: JSONException) {
                errorReply(400, "invalid_request", error.message.orEmpty())
            }
            ctx.status(reply.status)
            reply.headers.forEach { (name, value) -> ctx.header(name, value) }
            reply.contentType?.let(ctx::contentType)
            when {
                reply.json != null -> ctx.result(reply.json)
                reply.bytes != null -> ctx.result(reply.bytes)
                else -> ctx.result("")
            }
            flushRealtime()
        }
    }

    private fun errorReply(status: Int, code: String, message: String) = jsonReply(
        JSONObject().put("detail", JSONObject().put("code", code).put("message", message).put("incident_id", store.incidentId())),
        status,
    )

    /** Authentication, protocol headers and operation-ID replay, then the route itself. */
    private fun dispatch(ctx: Context, mode: Mode, bodyIdempotency: Boolean, block: (QaStubRequest) -> QaStubReply): QaStubReply {
        val protocol = when (ctx.header("X-Klavsuts-Protocol") ?: "2") {
            "2" -> 2
            "3" -> 3
            else -> fail(400, "protocol_unsupported", "Only protocols 2 and 3 are served")
        }
        if (mode == Mode.Open) return block(QaStubRequest(ctx, null, protocol))
        val device = store.deviceForToken(ctx.header("Authorization"))
            ?: fail(401, "unauthorized", "Device token is missing or unknown")
        val account = store.accounts.getValue(device.ownerId)
        val body = ctx.body()
        val operationId = ctx.header("X-Klavsuts-Operation-Id")?.takeIf { mode == Mode.Durable && protocol == 3 }
        if (mode == Mode.Durable && protocol == 3) {
            if (operationId == null) fail(400, "operation_id_required", "Durable protocol-3 mutations need an operation ID")
            if (!OPERATION_ID.matches(operationId)) fail(400, "operation_id_invalid", "Operation ID is malformed")
        }
        val operationKey = operationId?.let { "op:$it" }
            ?: if (bodyIdempotency && protocol == 2) {
                runCatching { JSONObject(body).optStr("idempotency_key") }.getOrNull()?.let { "idem:$it" }
            } else {
                null
            }
        // A replay answers first, even for a device or account that the first call retired.
        operationKey?.let(account.operations::get)?.let { stored ->
            val same = stored.method == ctx.method().name && stored.path == ctx.path() && sameBody(stored.body, body)
            if (!same) fail(409, "operation_id_conflict", "Operation ID was already used for another request")
            return stored.reply
        }
        val caller = store.liveCaller(device, protocol)
        if (protocol == 3 && mode != Mode.Capability) {
            val capability = device.capability
            if (capability == null ||
                ctx.header("X-Klavsuts-Capability-Revision") != capability.revision.toString() ||
                ctx.header("X-Klavsuts-Capability-Digest") != capability.digest
            ) fail(409, "device_capability_stale", "Capability revision or digest is not current")
        }
        val reply = block(QaStubRequest(ctx, caller, protocol))
        if (operationKey != null && reply.status in 200..299) {
            account.operations[operationKey] = StoredOperation(ctx.method().name, ctx.path(), body, reply)
        }
        return reply
    }

    private fun sameBody(left: String, right: String): Boolean {
        if (left == right) return true
        val a = runCatching { JSONObject(left) }.getOrNull() ?: return false
        val b = runCatching { JSONObject(right) }.getOrNull() ?: return false
        return a.similar(b)
    }

    // ---- dictation models and Windows updates (QaStubReleases.kt) -----------------------------

    private fun releases() {
        app.get("/v1/app/desktop/dictation-models/manifest") { ctx ->
            val catalog = dictation ?: return@get notPublished(ctx)
            // Only an exact match of the single catalog ETag gives 304. HTTP also allows a list of
            // tags or `*` in If-None-Match, and those get the full 200 reply here.
            if (ctx.header("If-None-Match") == catalog.etag) {
                ctx.status(304).result("")
                return@get
            }
            ctx.header("Cache-Control", "no-cache, max-age=0, must-revalidate")
            ctx.header("X-Content-Type-Options", "nosniff")
            ctx.header("ETag", catalog.etag)
            bytes(ctx, 200, "application/json", catalog.wrapper)
        }
        app.get("/v1/app/desktop/dictation-models/artifacts/{file}") { ctx ->
            val archive = dictation?.archives?.values?.firstOrNull { it.fileName == ctx.pathParam("file") }
                ?: return@get notPublished(ctx)
            ctx.header("Cache-Control", "public, max-age=31536000, immutable")
            artifact(ctx, archive.bytes, "\"${archive.sha256}\"", "application/zip", archive.fileName)
        }
        app.get("/v1/qa/windows-updater/manifest") { ctx ->
            val release = updater ?: return@get notPublished(ctx)
            bytes(ctx, 200, "application/json", release.wrapper("$baseUrl/v1/qa/windows-updater/artifacts/${release.fileName}"))
        }
        // The production-shaped variant, served as https://service.example/ by the TLS listener (QaStubTls.kt).
        app.get("/v1/app/windows/update-manifest") { ctx ->
            val release = updater ?: return@get notPublished(ctx)
            val body = release.wrapper("https://service.example/v1/app/windows/artifacts/${release.fileName}")
            val etag = "\"${upperSha256(body)}\""
            ctx.header("ETag", etag)
            ctx.header("X-Content-Type-Options", "nosniff")
            if (ctx.header("If-None-Match") == etag) {
                ctx.status(304).result("")
                return@get
            }
            bytes(ctx, 200, "application/json", body)
        }
        listOf("/v1/qa/windows-updater/artifacts/{file}", "/v1/app/windows/artifacts/{file}").forEach { path ->
            app.get(path) { ctx ->
                val release = updater?.takeIf { it.fileName == ctx.pathParam("file") } ?: return@get notPublished(ctx)
                artifact(ctx, release.msiBytes, "\"${release.sha256}\"", "application/x-msi", release.fileName)
            }
        }
    }

    private fun notPublished(ctx: Context) {
        val reply = errorReply(404, "not_published", "Nothing is published here")
        bytes(ctx, 404, "application/json", reply.json!!.toByteArray())
    }

    private fun bytes(ctx: Context, status: Int, contentType: String, body: ByteArray) {
        ctx.status(status)
        ctx.contentType(contentType)
        ctx.header("Content-Length", body.size.toString())
        ctx.result(body)
    }

    /** A whole artifact, or its tail for `Range: bytes=N-` with a matching `If-Range`. */
    private fun artifact(ctx: Context, body: ByteArray, etag: String, contentType: String, fileName: String) {
        ctx.header("X-Content-Type-Options", "nosniff")
        ctx.header("ETag", etag)
        ctx.header("Accept-Ranges", "bytes")
        ctx.header("Content-Disposition", "attachment; filename=\"$fileName\"")
        // Only the open-ended `bytes=N-` form is honoured, and only when If-Range equals the ETag.
        // A bounded or suffix range, or a start at or past the end, gets the whole body with 200,
        // where HTTP defines 206 for the range forms and 416 for an unsatisfiable start.
        val start = Regex("bytes=([0-9]+)-").matchEntire(ctx.header("Range").orEmpty())?.groupValues?.get(1)?.toIntOrNull()
        if (start != null && start < body.size && ctx.header("If-Range") == etag) {
            ctx.header("Content-Range", "bytes $start-${body.size - 1}/${body.size}")
            bytes(ctx, 206, contentType, body.copyOfRange(start, body.size))
        } else {
            bytes(ctx, 200, contentType, body)
        }
    }

    // ---- realtime -----------------------------------------------------------------------------

    private fun realtime() {
        app.wsBeforeUpgrade("/v1/realtime") { ctx ->
            val allowed = synchronized(store) {
                store.deviceForToken(ctx.header("Authorization"))
                    ?.let { it.active && store.accounts.getValue(it.ownerId).live } == true
            }
            if (!allowed) throw UnauthorizedResponse()
        }
        app.ws("/v1/realtime") { ws ->
            ws.onConnect { ctx ->
                synchronized(store) {
                    val device = store.deviceForToken(ctx.header("Authorization"))
                    if (device == null || !device.active) {
                        ctx.closeSession(1008, "Device token is not active")
                        return@synchronized
                    }
                    ctx.attribute("device", device.id)
                    sockets.getOrPut(device.id) { LinkedHashMap() }[ctx.sessionId()] = ctx
                    store.socketOpened(device)
                }
                flushRealtime()
            }
            ws.onMessage { ctx -> onFrame(ctx, ctx.message()) }
            ws.onClose { ctx ->
                synchronized(store) {
                    val deviceId = ctx.attribute<String>("device") ?: return@synchronized
                    if (sockets[deviceId]?.remove(ctx.sessionId()) != null) store.devices[deviceId]?.let(store::socketClosed)
                }
                flushRealtime()
            }
        }
    }

    private fun onFrame(ctx: WsContext, text: String) {
        val value = runCatching { JSONObject(text) }.getOrNull() ?: return
        val outgoing = mutableListOf<Pair<WsContext, String>>()
        synchronized(store) {
            val device = ctx.attribute<String>("device")?.let(store.devices::get)?.takeIf { it.active } ?: return
            when (value.optString("type")) {
                "heartbeat" -> {
                    store.setForeground(device, value.opt("foreground") == true)
                    outgoing += ctx to "pong"
                }
                "typing.activity.v1" -> {
                    val sender = store.accounts.getValue(device.ownerId)
                    val action = value.optString("action")
                    val recipient = store.accounts[value.optString("recipient_owner_id")]
                        ?.takeIf { it.live && it.id != sender.id }
                    if (recipient == null || action !in setOf("start", "refresh", "stop")) {
                        outgoing += ctx to JSONObject()
                            .put("type", "typing.error.v1")
                            .put("recipient_owner_id", value.optString("recipient_owner_id"))
                            .put("code", if (recipient == null) "recipient_unavailable" else "action_invalid")
                            .toString()
                    } else {
                        val frame = JSONObject()
                            .put("type", "typing.activity.v1")
                            .put("sender_owner_id", sender.id)
                            .put("active", action != "stop")
                            .put("ttl_ms", if (action == "stop") 0 else 8_000)
                            .toString()
                        ownerSockets(recipient.id).forEach { outgoing += it to frame }
                    }
                }
            }
        }
        outgoing.forEach { (socket, frame) -> send(socket, frame) }
        flushRealtime()
    }

    private fun ownerSockets(ownerId: String): List<WsContext> =
        store.devices.values.filter { it.ownerId == ownerId && it.active }.flatMap { sockets[it.id]?.values.orEmpty() }

    /** Pushes `sync` wake-ups for every grown revision and closes sockets of retired devices. */
    private fun flushRealtime() {
        val pushes = mutableListOf<Pair<WsContext, String>>()
        val closes = mutableListOf<WsContext>()
        synchronized(store) {
            store.pendingPushes.forEach { ownerId ->
                val revision = store.accounts[ownerId]?.takeIf { it.live }?.revision ?: return@forEach
                val frame = JSONObject().put("type", "sync").put("revision", revision.toString()).toString()
                ownerSockets(ownerId).forEach { pushes += it to frame }
            }
            store.pendingPushes.clear()
            store.pendingCloses.forEach { closes += sockets[it]?.values.orEmpty() }
            store.pendingCloses.clear()
        }
        pushes.forEach { (socket, frame) -> send(socket, frame) }
        closes.forEach { runCatching { it.closeSession(1008, "Device is no longer active") } }
    }

    private fun send(socket: WsContext, frame: String) {
        synchronized(socket) { runCatching { socket.send(frame) } }
    }

    companion object {
        /**
         * Starts a server on 127.0.0.1; port 0 picks a free one (see [port] and [baseUrl]). With [tls]
         * the same API is also served over TLS (see [tlsPort] and QaStubTls.kt).
         */
        fun start(port: Int = 0, tls: QaStubTls? = null): QaStubServer {
            // Jetty and Javalin log only warnings unless the caller chose a level.
            if (System.getProperty("org.slf4j.simpleLogger.defaultLogLevel") == null) {
                System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn")
            }
            return QaStubServer(QaStubStore(), port, tls).also { it.app.start("127.0.0.1", port) }
        }
    }
}

fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    val port = options["--port"]?.toIntOrNull() ?: 0
    require(port in 0..65535) { "Usage: QaStubServerKt --port N [TLS options, see QaStubTls.kt] [release options, see QaStubReleases.kt]" }
    val tls = options["--tls-port"]?.let {
        QaStubTls(it.toInt(), java.nio.file.Path.of(options.getValue("--tls-keystore")), options.getValue("--tls-password"))
    }
    val server = QaStubServer.start(port, tls)
    val tunnel = options["--tls-proxy-port"]?.let { QaStubConnectTunnel(requireNotNull(server.tlsPort) { "--tls-proxy-port needs --tls-port" }, it.toInt()) }
    options["--dictation-key"]?.let { file ->
        server.dictation = QaStubDictationCatalog(
            QaStubSigningKey.load(options.getValue("--dictation-key-id"), java.nio.file.Path.of(file)),
            sequence = options["--dictation-sequence"]?.toLong() ?: 1,
        )
    }
    options["--updater-key"]?.let { file ->
        val version = options["--updater-version"] ?: "0.2.0"
        server.updater = QaStubUpdaterRelease(
            QaStubSigningKey.load(options.getValue("--updater-key-id"), java.nio.file.Path.of(file)),
            java.nio.file.Files.readAllBytes(java.nio.file.Path.of(options.getValue("--updater-msi"))),
            manifestSequence = options["--updater-manifest-sequence"]?.toLong() ?: 1,
            targetReleaseSequence = options["--updater-release-sequence"]?.toLong() ?: 2,
            targetVersion = version,
        )
    }
    Runtime.getRuntime().addShutdownHook(Thread { tunnel?.close(); server.close() })
    println("QA stand-in server listening on ${server.baseUrl} (realtime ws://127.0.0.1:${server.port}/v1/realtime)")
    server.tlsPort?.let { println("Production stand-in https://$PRODUCTION_HOST/ on TLS port 127.0.0.1:$it") }
    tunnel?.let { println("CONNECT tunnel for $PRODUCTION_HOST:443 on 127.0.0.1:${it.port}") }
}
