/*
 * Plays one audio item at a time, keyed by a message id, and remembers each item's position and
 * duration so playback can resume where it stopped. Every public method runs under the object
 * lock: toggle opens a handle from the backend, and a fixed-rate ticker republishes progress while
 * it plays. The handle is closed again on pause, completion, failure or removal, so only one
 * playback handle is kept. A generation counter ties each handle's completion callback to the
 * playback that opened it. Every state change pushes a copy of the whole map to onState.
 */
package com.talvira.desktop

import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

/**
 * The callbacks are called while the coordinator's lock is held, from the caller's thread or from
 * the ticker's single daemon thread.
 */
internal class DesktopAudioCoordinator(
    private val backend: DesktopAudioBackend = JavaSoundDesktopAudioBackend,
    private val onState: (Map<String, DesktopAudioItemState>) -> Unit = {},
    private val onCompleted: (String) -> Unit = {},
    private val onFailure: (String, String) -> Unit = { _, _ -> },
    private val ticker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "talvira-desktop-audio").apply { isDaemon = true }
    },
) : AutoCloseable {
    // Access-ordered, so the least recently used states are evicted first.
    private val states = LinkedHashMap<String, DesktopAudioItemState>(16, 0.75f, true)
    // activeId, handle and tickFuture are set together when playback starts and cleared together
    // by closeHandle.
    private var activeId: String? = null
    private var handle: DesktopAudioHandle? = null
    private var tickFuture: ScheduledFuture<*>? = null

    // Bumped whenever playback is replaced or stopped, so stale completion callbacks are ignored.
    private var generation = 0L
    // Once close sets this, toggle and seek fail their check, and ticks and completion callbacks
    // return without doing anything.
    private var closed = false

    @Synchronized
    fun toggle(messageId: String, path: Path) {
        check(!closed) { "Desktop audio coordinator is closed" }
        require(messageId.isNotBlank())
        // Toggling the playing item pauses it, which also closes its handle, so the next toggle
        // reopens the file.
        if (activeId == messageId) {
            pauseCurrent()
            return
        }
        pauseCurrent()
        // The completion callback captures this value, and any later pause, stop or failure bumps
        // it so an old callback is ignored.
        val expectedGeneration = ++generation
        val handle = backend.open(path) {
            completed(messageId, expectedGeneration)
        }
        val rememberedPosition = states[messageId]?.positionMillis ?: 0L
        // Positions at or past the end restart from zero: a finished item stored at 10000 of 10000
        // ms plays again from 0.
        val resumePosition = rememberedPosition.takeIf { it < handle.durationMillis } ?: 0L
        handle.seek(resumePosition.coerceAtLeast(0L))
        this.handle = handle
        activeId = messageId
        putState(messageId, DesktopAudioItemState(handle.positionMillis, handle.durationMillis, playing = true))
        publish()
        try {
            startTicker()
            handle.start()
        } catch (error: Throwable) {
            generation += 1
            putState(messageId, DesktopAudioItemState(handle.positionMillis, handle.durationMillis, playing = false))
            closeHandle()
            publish()
            throw error
        }
    }

    @Synchronized
    fun seek(messageId: String, path: Path, progress: Float) {
        check(!closed) { "Desktop audio coordinator is closed" }
        require(progress.isFinite())
        val normalized = progress.coerceIn(0f, 1f)
        if (activeId == messageId) {
            // While an item is active its handle is not null, since both are set and cleared
            // together.
            val current = requireNotNull(handle)
            current.seek(seekTarget(normalized, current.durationMillis))
            // The item stays marked as playing, and only its position changes.
            putState(
                messageId,
                DesktopAudioItemState(
                    positionMillis = current.positionMillis,
                    durationMillis = current.durationMillis,
                    playing = true,
                ),
            )
        } else {
            // Opens the file only to learn its duration for the remembered position.
            val handle = backend.open(path) {}
            try {
                val target = seekTarget(normalized, handle.durationMillis)
                putState(
                    messageId,
                    DesktopAudioItemState(
                        positionMillis = target,
                        durationMillis = handle.durationMillis,
                        playing = false,
                    ),
                )
            } finally {
                handle.close()
            }
        }
        publish()
    }

    @Synchronized
    fun stopAndClear() {
        // Unlike close, this leaves the coordinator usable for later toggles.
        generation += 1
        closeHandle()
        states.clear()
        publish()
    }

    @Synchronized
    fun remove(messageId: String) {
        require(messageId.isNotBlank())
        if (activeId == messageId) {
            generation += 1
            closeHandle()
        }
        // Publishes only when a remembered state was actually removed.
        if (states.remove(messageId) != null) {
            publish()
        }
    }

    @Synchronized
    fun pauseForAttention(): Boolean {
        if (activeId != null && handle != null) {
            pauseCurrent()
            return true
        }
        return false
    }

    @Synchronized
    fun snapshot(): Map<String, DesktopAudioItemState> = states.toMap()

    @Synchronized
    fun resourceSnapshot(): DesktopAudioResourceSnapshot = DesktopAudioResourceSnapshot(
        rememberedStateCount = states.size,
        activeHandleCount = if (handle == null) 0 else 1,
        activeTickerCount = if (tickFuture == null) 0 else 1,
        closed = closed,
    )

    private fun startTicker() {
        // At most one ticker runs, so a second call while one is scheduled keeps the existing
        // task.
        if (tickFuture != null) return
        tickFuture = ticker.scheduleAtFixedRate(
            { publishTick() },
            TickMillis,
            TickMillis,
            TimeUnit.MILLISECONDS,
        )
    }

    @Synchronized
    private fun pauseCurrent() {
        val id = activeId ?: return
        val current = handle ?: return
        current.pause()
        putState(
            id,
            DesktopAudioItemState(current.positionMillis, current.durationMillis, playing = false),
        )
        // Pausing releases the handle as well, so the stored position is what a later toggle
        // resumes from.
        generation += 1
        closeHandle()
        publish()
    }

    @Synchronized
    private fun completed(messageId: String, expectedGeneration: Long) {
        // Drops callbacks from a handle that was already replaced, paused, failed or closed.
        if (closed || expectedGeneration != generation || activeId != messageId) return
        val current = handle ?: return
        // Storing the position as the full duration makes the next toggle restart from zero.
        putState(
            messageId,
            DesktopAudioItemState(current.durationMillis, current.durationMillis, playing = false),
        )
        closeHandle()
        publish()
        onCompleted(messageId)
    }

    @Synchronized
    private fun publishTick() {
        if (closed) return
        val id = activeId ?: return
        val current = handle ?: return
        // A failure the handle reports is noticed only here, up to one tick after it happened.
        val failure = current.failureMessage
        if (failure != null) {
            putState(
                id,
                DesktopAudioItemState(
                    positionMillis = current.positionMillis,
                    durationMillis = current.durationMillis,
                    playing = false,
                ),
            )
            closeHandle()
            publish()
            onFailure(id, failure)
            return
        }
        putState(
            id,
            DesktopAudioItemState(
                positionMillis = current.positionMillis,
                durationMillis = current.durationMillis,
                playing = true,
            ),
        )
        publish()
    }

    private fun closeHandle() {
        tickFuture?.cancel(false)
        tickFuture = null
        handle?.close()
        handle = null
        activeId = null
    }

    private fun putState(messageId: String, state: DesktopAudioItemState) {
        states[messageId] = state
        // Evicts the oldest entries; the active item is moved to the end instead of being dropped.
        while (states.size > MaxRememberedAudioStates) {
            val iterator = states.entries.iterator()
            check(iterator.hasNext())
            val entry = iterator.next()
            // The head is the least recently used entry; the active item is reinserted at the end
            // instead of being evicted, and the loop then tries the next head.
            if (entry.key == activeId && states.size > 1) {
                val activeState = entry.key to entry.value
                iterator.remove()
                states[activeState.first] = activeState.second
                continue
            }
            iterator.remove()
        }
    }

    private fun publish() {
        onState(states.toMap())
    }

    // With a duration of 10000 ms, progress 0.5 gives 5000, and progress 1 gives 10000, which is
    // capped to 9999 so toggle resumes near the end instead of restarting; a duration of 0 gives
    // 0.
    private fun seekTarget(normalized: Float, durationMillis: Long): Long = (durationMillis * normalized)
        .roundToLong()
        .coerceAtMost((durationMillis - 1).coerceAtLeast(0))

    override fun close() {
        synchronized(this) {
            if (closed) return
            closed = true
            generation += 1
            closeHandle()
            states.clear()
            publish()
        }
        // The executor is shut down after the lock is released, and a tick that still runs sees
        // closed and returns.
        ticker.shutdownNow()
    }

    companion object {
        private const val TickMillis = 100L
        /**
         * Upper bound on remembered states, enforced by putState.
         */
        const val MaxRememberedAudioStates = 512
    }
}
