/*
 * Turns OS signals into listener callbacks: start registers a resume callback where system sleep
 * events are supported, and runs a repeating task that emits a clock pulse and, on its own slower
 * schedule, probes the network and reports only changes. The returned handle stops both, and the
 * per-start closed flag suppresses callbacks that race with closing.
 */
package com.talvira.desktop

import java.awt.Desktop
import java.awt.desktop.SystemSleepEvent
import java.awt.desktop.SystemSleepListener
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

public class WindowsDesktopTransitionSource(
    private val clockPulseMillis: Long = 5_000L,
    private val stableNetworkPollMillis: Long = 30_000L,
    private val fastStableSamples: Int = 3,
    private val networkAvailable: () -> Boolean = ::hasUsableNetworkInterface,
    private val monotonicMillis: () -> Long = { System.nanoTime() / 1_000_000L },
    private val schedulerFactory: () -> ScheduledExecutorService = {
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "talvira-windows-transitions").apply { isDaemon = true }
        }
    },
) : DesktopTransitionSource {
    init {
        require(clockPulseMillis > 0L)
        // Probes can only run on a pulse, so the settled poll interval may not be shorter than the
        // pulse.
        require(stableNetworkPollMillis >= clockPulseMillis)
        require(fastStableSamples > 0)
    }

    override fun start(listener: DesktopTransitionListener): AutoCloseable {
        val closed = AtomicBoolean(false)
        val scheduler = schedulerFactory()
        val desktop = runCatching { Desktop.getDesktop() }.getOrNull()
        val sleepListener = object : SystemSleepListener {
            override fun systemAboutToSleep(event: SystemSleepEvent) = Unit

            override fun systemAwoke(event: SystemSleepEvent) {
                if (!closed.get()) listener.onSystemResume()
            }
        }
        // Any exception here counts as not registered; resume callbacks are then never delivered.
        val sleepListenerRegistered =
            desktop != null &&
                runCatching { desktop.isSupported(Desktop.Action.APP_EVENT_SYSTEM_SLEEP) }
                    .getOrDefault(false) &&
                runCatching {
                    desktop.addAppEventListener(sleepListener)
                    true
                }.getOrDefault(false)

        // Null at first, so the first successful probe is always reported as a change.
        var lastNetworkAvailability: Boolean? = null
        var unchangedNetworkSamples = 0
        var nextNetworkProbeAtMillis = Long.MIN_VALUE
        // Fixed-delay runs never overlap, so two runs never touch these captured counters at once.
        scheduler.scheduleWithFixedDelay({
            if (closed.get()) return@scheduleWithFixedDelay
            listener.onClockPulse()
            val now = monotonicMillis()
            if (now < nextNetworkProbeAtMillis) return@scheduleWithFixedDelay
            runCatching { networkAvailable() }
                .onSuccess { available ->
                    if (available != lastNetworkAvailability) {
                        lastNetworkAvailability = available
                        unchangedNetworkSamples = 0
                        listener.onNetworkAvailabilityChanged(available)
                    } else {
                        unchangedNetworkSamples += 1
                    }
                    // With the defaults, after a change at 0 s, probes follow at about 5, 10 and
                    // 15 s; the third unchanged one pushes the next to about 45 s, and any change
                    // resets polling to 5 s.
                    val delay =
                        if (unchangedNetworkSamples < fastStableSamples) {
                            clockPulseMillis
                        } else {
                            stableNetworkPollMillis
                        }
                    nextNetworkProbeAtMillis = now + delay
                }
                .onFailure {
                    // Retry the probe on the next clock pulse.
                    nextNetworkProbeAtMillis = now + clockPulseMillis
                }
        }, 0L, clockPulseMillis, TimeUnit.MILLISECONDS)

        // compareAndSet makes close idempotent; the listener is removed only if it was added.
        return AutoCloseable {
            if (closed.compareAndSet(false, true)) {
                if (sleepListenerRegistered) {
                    runCatching { desktop.removeAppEventListener(sleepListener) }
                }
                scheduler.shutdownNow()
            }
        }
    }
}
