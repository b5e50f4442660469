/*
 * Keeps one WebSocket open for realtime messages. connect() opens the socket through the api
 * client and starts a 20-second heartbeat on a private daemon thread. Text fragments are joined by
 * the accumulator, and each whole message other than "pong" is parsed as JSON and passed to
 * onRevision or onTypingActivity. The closed flag stops failure and disconnect callbacks once
 * close() has run. The opened flag, set in onOpen and cleared on error, close or an oversized
 * message, decides whether sends are attempted.
 */
package com.talvira.desktop.core.integration

import com.talvira.desktop.core.storage.DesktopSession
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class QaRealtimeClient(
    private val api: QaApiClient,
    private val session: DesktopSession,
    private val foreground: () -> Boolean,
    private val syncAppliedRevision: () -> Long? = { null },
    private val onRevision: (Long) -> Unit,
    private val onTypingActivity: (QaIncomingTypingActivity) -> Unit = {},
    private val onFailure: (Throwable) -> Unit = {},
    private val onDisconnected: () -> Unit = {}
) : WebSocket.Listener, AutoCloseable {
    // A daemon thread does not keep the JVM alive, and one thread means heartbeats never overlap.
    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "talvira-qa-realtime").apply { isDaemon = true }
    }
    private val closed = AtomicBoolean(false)
    // onText, onError, onClose and close all touch this buffer, so its methods are synchronized.
    private val fragments = QaRealtimeFragmentAccumulator()
    @Volatile
    private var socket: WebSocket? = null
    @Volatile
    private var opened = false
    private var heartbeat: ScheduledFuture<*>? = null

    fun connect() {
        check(!closed.get()) { "Realtime client is closed" }
        // join blocks until the handshake finishes and rethrows its failure, so no heartbeat is
        // scheduled when connecting fails.
        socket = api.connectRealtime(session, this).join()
        // With an initial delay of 0 the first attempt runs at once, and any attempt made while
        // not connected is skipped.
        heartbeat = scheduler.scheduleAtFixedRate(
            { sendHeartbeat() },
            0,
            20,
            TimeUnit.SECONDS
        )
    }

    fun isConnected(): Boolean = opened && !closed.get()

    // The suppliers are read at send time, so every heartbeat reports the current foreground state
    // and applied revision.
    fun sendHeartbeatNow(): Boolean {
        val active = socket ?: return false
        if (!isConnected()) return false
        return sendFrame(
            active,
            qaRealtimeHeartbeatPayload(
                foreground = foreground(),
                syncAppliedRevision = syncAppliedRevision()
            )
        )
    }

    internal fun sendTyping(command: QaTypingCommand): Boolean {
        val active = socket ?: return false
        if (!isConnected()) return false
        return sendFrame(active, QaTypingWire.encode(command))
    }

    private fun sendHeartbeat() {
        sendHeartbeatNow()
    }

    // Returns true once the frame is handed to the socket, not once it is delivered; later send
    // failures reach onFailure through whenComplete.
    private fun sendFrame(active: WebSocket, message: String): Boolean = runCatching {
        active.sendText(message, true).whenComplete { _, error ->
            if (error != null && !closed.get()) onFailure(error)
        }
        true
    }.getOrElse { error ->
        if (!closed.get()) onFailure(error)
        false
    }

    override fun onOpen(webSocket: WebSocket) {
        opened = true
        // The socket delivers nothing until messages are requested, and this allows exactly one.
        webSocket.request(1)
    }

    override fun onText(
        webSocket: WebSocket,
        data: CharSequence,
        last: Boolean
    ): CompletionStage<*>? {
        // A null result means the fragment was not the last, so the method returns early.
        val message = try {
            // Incomplete message: ask for the next fragment and wait.
            fragments.append(data, last) ?: return null.also { webSocket.request(1) }
        } catch (error: QaRealtimeMessageTooLargeException) {
            opened = false
            if (!closed.get()) {
                runCatching { onFailure(error) }
            }
            // No further message is requested on this path, so the socket delivers nothing more.
            runCatching {
                webSocket.sendClose(
                    REALTIME_MESSAGE_TOO_BIG_STATUS,
                    "Realtime message too large"
                )
            }
            return null
        }
        if (message != "pong") {
            // Parse errors and exceptions thrown by the callbacks go to onFailure, and the next
            // message is still requested. For example, a "sync" revision of "42" becomes 42L,
            // while a non-numeric revision fails here.
            runCatching {
                val value = JSONObject(message)
                // Unknown types and "typing.error.v1" are ignored.
                when (value.optString("type")) {
                    "sync" -> onRevision(value.getString("revision").toLong())
                    "typing.activity.v1" ->
                        onTypingActivity(QaTypingWire.decodeIncoming(value))
                    "typing.error.v1" -> Unit
                }
            }.onFailure { error -> onFailure(error) }
        }
        // Requesting only after handling means messages are processed one at a time.
        webSocket.request(1)
        return null
    }

    override fun onError(webSocket: WebSocket, error: Throwable) {
        opened = false
        // Dropping the partial message keeps stale fragments out of a later message.
        fragments.clear()
        if (!closed.get()) onFailure(error)
    }

    override fun onClose(
        webSocket: WebSocket,
        statusCode: Int,
        reason: String
    ): CompletionStage<*>? {
        opened = false
        fragments.clear()
        if (!closed.get()) onDisconnected()
        return null
    }

    override fun close() {
        // Only the first call gets past this, so close is idempotent.
        if (!closed.compareAndSet(false, true)) return
        opened = false
        heartbeat?.cancel(false)
        fragments.clear()
        socket?.sendClose(WebSocket.NORMAL_CLOSURE, "Desktop client closed")
        socket = null
        // shutdownNow interrupts a heartbeat that is running at that moment.
        scheduler.shutdownNow()
    }

}

/**
 * The bound covers the whole assembled message (16384 chars), not a single fragment.
 */
const val MAX_REALTIME_MESSAGE_CHARS = 16 * 1024

/**
 * 1009 is the WebSocket "message too big" close code.
 */
private const val REALTIME_MESSAGE_TOO_BIG_STATUS = 1009

/**
 * A negative revision is rejected, and a null revision leaves out the key. For example, (true, 7)
 * gives type "heartbeat", foreground true and sync_applied_revision 7.
 */
fun qaRealtimeHeartbeatPayload(foreground: Boolean, syncAppliedRevision: Long?): String {
    require(syncAppliedRevision == null || syncAppliedRevision >= 0) {
        "Applied sync revision is invalid"
    }
    return JSONObject()
        .put("type", "heartbeat")
        .put("foreground", foreground)
        .apply { syncAppliedRevision?.let { put("sync_applied_revision", it) } }
        .toString()
}
