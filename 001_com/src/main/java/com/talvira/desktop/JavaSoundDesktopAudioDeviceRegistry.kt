/*
 * Keeps a shared snapshot of Java Sound capture and playback devices and refreshes it by polling
 * on one scheduled executor. The snapshot is loaded once at construction. After that, each start
 * call runs its own poll chain, which reschedules itself after every poll, writes any change into
 * the shared snapshot and passes it to that call's callback. Closing a subscription stops its own
 * chain, and close shuts the executor down for all of them.
 */
package com.talvira.desktop

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Mixer

internal class JavaSoundDesktopAudioDeviceRegistry(
    private val poller: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "talvira-audio-devices").apply { isDaemon = true }
    },
    private val fastPollMillis: Long = 2_000L,
    private val stablePollMillis: Long = 30_000L,
    private val fastStableSamples: Int = 3,
    private val snapshotLoader: (() -> DesktopAudioDeviceSnapshot)? = null,
) : DesktopAudioDeviceRegistry {
    private val closed = AtomicBoolean(false)
    private val activeSubscriptions = AtomicInteger(0)
    private val completedPolls = AtomicInteger(0)
    // If the first load throws, the registry starts from defaultSnapshot() rather than failing
    // construction.
    @Volatile private var current = runCatching { loadSnapshot() }.getOrElse { defaultSnapshot() }

    init {
        // A failed require throws IllegalArgumentException, so the stable interval can never be
        // shorter than the fast one.
        require(fastPollMillis > 0L && stablePollMillis >= fastPollMillis)
        require(fastStableSamples > 0)
    }

    override fun snapshot(): DesktopAudioDeviceSnapshot = current

    override fun mixerInfo(kind: DesktopAudioDeviceKind, stableKey: String): Mixer.Info? {
        // This key never maps to a mixer, so a null result is how this key is reported.
        if (stableKey == "system-default") return null
        // Only the first 64 mixers are searched, the same cap that enumerate uses, so any key
        // built by enumerate can be found here.
        return AudioSystem.getMixerInfo()
            .asSequence()
            .take(64)
            .firstOrNull { stableAudioKey(kind, it) == stableKey }
    }

    override fun start(onChanged: (DesktopAudioDeviceSnapshot) -> Unit): AutoCloseable {
        // After close, a new subscription gets a no-op handle and its callback is never called.
        if (closed.get()) return AutoCloseable {}
        val subscriptionClosed = AtomicBoolean(false)
        val scheduled = AtomicReference<ScheduledFuture<*>?>()
        // Each subscription compares against the snapshot it last saw, since another
        // subscription's poll may already have updated the shared one.
        val seen = AtomicReference(current)
        activeSubscriptions.incrementAndGet()
        // Polls at the fast rate until the snapshot has stayed unchanged for fastStableSamples polls.
        fun schedule(unchangedSamples: Int, delayMillis: Long) {
            // Checked both before scheduling and inside the task, so a close that happens between
            // the two still stops the chain.
            if (closed.get() || subscriptionClosed.get()) return
            scheduled.set(poller.schedule(Runnable {
                if (closed.get() || subscriptionClosed.get()) return@Runnable
                completedPolls.incrementAndGet()
                val previous = seen.get()
                // A failed load counts as "unchanged" and keeps the last snapshot instead of
                // ending the chain.
                val next = runCatching { loadSnapshot() }.getOrElse { previous }
                val changed = next != previous
                if (changed) {
                    seen.set(next)
                    current = next
                    onChanged(next)
                }
                // With the defaults, three unchanged polls in a row count 1, 2, 3. The first two
                // are followed by 2,000 ms waits and the third switches to 30,000 ms. Any change
                // resets the count to 0 and brings back the fast rate.
                val nextUnchanged = if (changed) 0 else unchangedSamples + 1
                schedule(
                    nextUnchanged,
                    if (nextUnchanged < fastStableSamples) fastPollMillis else stablePollMillis,
                )
            }, delayMillis, TimeUnit.MILLISECONDS))
        }
        schedule(0, fastPollMillis)
        return AutoCloseable {
            if (subscriptionClosed.compareAndSet(false, true)) {
                // cancel(false) does not interrupt a poll that is already running. That poll then
                // stops at the subscriptionClosed check before it reschedules.
                scheduled.getAndSet(null)?.cancel(false)
                activeSubscriptions.updateAndGet { (it - 1).coerceAtLeast(0) }
            }
        }
    }

    private fun loadSnapshot(): DesktopAudioDeviceSnapshot =
        snapshotLoader?.invoke() ?: enumerate()

    // Returns the number of open subscriptions first and the total number of polls that have
    // started second.
    internal fun resourceSnapshot(): Pair<Int, Int> = activeSubscriptions.get() to completedPolls.get()

    private fun enumerate(): DesktopAudioDeviceSnapshot {
        val capture = mutableListOf(defaultDevice(DesktopAudioDeviceKind.Capture))
        val playback = mutableListOf(defaultDevice(DesktopAudioDeviceKind.Playback))
        AudioSystem.getMixerInfo().asSequence().take(64).forEach { info ->
            val mixer = runCatching { AudioSystem.getMixer(info) }.getOrNull() ?: return@forEach
            // In Java Sound, target lines are the ones an application reads from (capture) and
            // source lines are the ones it writes to (playback).
            if (mixer.targetLineInfo.any { it is DataLine.Info }) {
                capture += DesktopAudioDevice(
                    stableAudioKey(DesktopAudioDeviceKind.Capture, info),
                    info.name,
                    DesktopAudioDeviceKind.Capture,
                )
            }
            if (mixer.sourceLineInfo.any { it is DataLine.Info }) {
                playback += DesktopAudioDevice(
                    stableAudioKey(DesktopAudioDeviceKind.Playback, info),
                    info.name,
                    DesktopAudioDeviceKind.Playback,
                )
            }
        }
        // distinctBy keeps the first entry for each key, so the default device added at the top
        // wins over any mixer that shares its key.
        return DesktopAudioDeviceSnapshot(capture.distinctBy { it.stableKey }, playback.distinctBy { it.stableKey })
    }

    override fun close() {
        // compareAndSet makes close idempotent. shutdownNow drops pending polls and interrupts one
        // that is running.
        if (closed.compareAndSet(false, true)) {
            activeSubscriptions.set(0)
            poller.shutdownNow()
        }
    }

}
