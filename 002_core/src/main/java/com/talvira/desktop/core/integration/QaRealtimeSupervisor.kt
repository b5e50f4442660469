/*
 * Keeps one realtime client connected, building a new one on the scheduler thread whenever the
 * current one fails or disconnects. start queues the first connectNow. The client's failure and
 * disconnect callbacks lead to scheduleReconnect, which drops the client and schedules the next
 * connectNow after a backoff delay; retryNow skips that wait. Atomic flags allow only one
 * connectNow to run at a time, one pending reconnect and one queued retry. close cancels all of
 * this and shuts the scheduler down.
 */
package com.talvira.desktop.core.integration

import com.talvira.desktop.core.storage.DesktopSession
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class QaRealtimeSupervisor(
    private val api: QaApiClient,
    private val session: DesktopSession,
    private val foreground: () -> Boolean,
    private val syncAppliedRevision: () -> Long? = { null },
    private val onRevision: (Long) -> Unit,
    private val onTypingActivity: (QaIncomingTypingActivity) -> Unit = {},
    private val onReconnectDelay: (Long) -> Unit = {},
    private val onConnected: () -> Unit = {},
    private val onDisconnected: () -> Unit = {},
    private val onFailure: (Throwable) -> Unit = {},
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "talvira-reconnect").apply { isDaemon = true }
    },
) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    // Stays true from the moment a reconnect is scheduled until connectNow starts.
    private val reconnectScheduled = AtomicBoolean(false)
    // Set while connectNow runs, so a second call returns at once and retryNow refuses.
    private val connecting = AtomicBoolean(false)
    // Allows at most one retryNow task to wait on the scheduler at a time.
    private val retryQueued = AtomicBoolean(false)
    private val backoff = ReconnectBackoff()
    @Volatile
    private var realtime: QaRealtimeClient? = null
    @Volatile
    private var reconnectFuture: ScheduledFuture<*>? = null

    fun start() {
        check(!closed.get()) { "Realtime supervisor is closed" }
        scheduler.execute(::connectNow)
    }

    fun isConnected(): Boolean = realtime?.isConnected() == true

    // clientCount is 0 or 1 and schedulerCount drops to 0 once close has shut the scheduler down.
    fun resourceSnapshot(): QaRealtimeResourceSnapshot = QaRealtimeResourceSnapshot(
        clientCount = if (realtime == null) 0 else 1,
        schedulerCount = if (scheduler.isShutdown) 0 else 1,
        reconnectScheduled = reconnectScheduled.get(),
        connecting = connecting.get(),
        retryQueued = retryQueued.get(),
        closed = closed.get(),
    )

    // Returns false while no client exists, for example during the backoff wait.
    fun sendTyping(command: QaTypingCommand): Boolean = realtime?.sendTyping(command) == true

    fun sendForegroundHeartbeat(): Boolean = realtime?.sendHeartbeatNow() == true

    private fun connectNow() {
        // Returns without doing anything when the supervisor is closed or another connect is
        // already in progress.
        if (closed.get() || !connecting.compareAndSet(false, true)) return
        try {
            // Clearing the flag first lets a failing connect below, or this client's later
            // callbacks, schedule the next attempt.
            reconnectScheduled.set(false)
            // Closes any client still held, which happens when retryNow runs while a client is
            // connected.
            realtime?.close()
            val next = QaRealtimeClient(
                api = api,
                session = session,
                foreground = foreground,
                syncAppliedRevision = syncAppliedRevision,
                onRevision = onRevision,
                onTypingActivity = onTypingActivity,
                onFailure = { scheduleReconnect(it) },
                onDisconnected = { scheduleReconnect(null) },
            )
            // A throw here goes to the catch block and is handled like any other failure, with
            // backoff.
            next.connect()
            realtime = next
            // A close() during the handshake could not see this client, so it is closed here.
            if (closed.get()) {
                next.close()
                realtime = null
                return
            }
            // The backoff is reset only after a successful connect, so delays keep growing across
            // consecutive failures.
            backoff.reset()
            onConnected()
        } catch (error: Throwable) {
            scheduleReconnect(error)
        } finally {
            // The flag is released even after a failure, so the scheduled retry can run later.
            connecting.set(false)
        }
    }

    fun retryNow(): Boolean {
        if (closed.get() || connecting.get() || !retryQueued.compareAndSet(false, true)) return false
        scheduler.execute {
            try {
                // cancel(false) drops a pending timed attempt but does not interrupt one that is
                // already running; that attempt holds the connecting flag.
                reconnectFuture?.cancel(false)
                reconnectScheduled.set(false)
                connectNow()
            } finally {
                retryQueued.set(false)
            }
        }
        return true
    }

    private fun scheduleReconnect(error: Throwable?) {
        // Whichever of onFailure or onDisconnected fires first schedules; later calls return until
        // connectNow clears the flag.
        if (closed.get() || !reconnectScheduled.compareAndSet(false, true)) return
        // The flag is already set, so any disconnect callback that this close triggers returns at
        // the check.
        realtime?.close()
        realtime = null
        onDisconnected()
        val delaySeconds = backoff.nextDelaySeconds()
        // ReconnectBackoff must give 1 to 30 seconds; any other value throws before an attempt is
        // scheduled.
        require(delaySeconds in 1L until 31L) { "Reconnect delay escaped its safety bounds" }
        onReconnectDelay(delaySeconds)
        // Only failures reach onFailure; a plain disconnect passes null.
        if (error != null) onFailure(error)
        // The future is kept so that close and retryNow can cancel it.
        reconnectFuture = scheduler.schedule(::connectNow, delaySeconds, TimeUnit.SECONDS)
    }

    override fun close() {
        // compareAndSet makes close idempotent; after it, start throws and retryNow returns false.
        if (closed.compareAndSet(false, true)) {
            reconnectFuture?.cancel(false)
            realtime?.close()
            realtime = null
            scheduler.shutdownNow()
        }
    }
}
