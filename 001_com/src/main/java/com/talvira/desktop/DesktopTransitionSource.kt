/*
 * Defines a source that starts delivering transition events to a listener and hands back an
 * AutoCloseable, alongside timing constants and a check for a usable network interface.
 */
package com.talvira.desktop

import java.net.NetworkInterface

interface DesktopTransitionSource {
    fun start(listener: DesktopTransitionListener): AutoCloseable
}

internal const val DESKTOP_CLOCK_PULSE_MILLIS = 5_000L

internal const val DESKTOP_NETWORK_FAST_STABLE_SAMPLES = 3

internal const val DESKTOP_NETWORK_STABLE_POLL_MILLIS = 30_000L

/**
 * True when any interface is up and not loopback; a null enumeration or any thrown exception gives
 * false.
 */
internal fun hasUsableNetworkInterface(): Boolean =
    runCatching {
        NetworkInterface.getNetworkInterfaces()
            ?.asSequence()
            ?.any { networkInterface -> networkInterface.isUp && !networkInterface.isLoopback }
            ?: false
    }.getOrDefault(false)
