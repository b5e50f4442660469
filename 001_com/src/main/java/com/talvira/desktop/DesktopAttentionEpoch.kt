package com.talvira.desktop

import java.util.concurrent.atomic.AtomicLong

/**
 * Generation counter for local attention; clearing resets it to zero, and begin() never repeats a
 * value, so a stale captured value cannot clear a newer attention.
 */
internal class DesktopAttentionEpoch {
    private val value = AtomicLong(0L)
    private val generation = AtomicLong(0L)

    fun begin(): Long = generation.incrementAndGet().also(value::set)

    fun capture(): Long = value.get()

    /**
     * With no argument, clear always resets to zero. With an expected value, it clears only if no
     * newer begin() has run since that value was captured.
     */
    fun clear(expected: Long? = null): Boolean {
        if (expected == null) {
            value.set(0L)
            return true
        }
        return value.compareAndSet(expected, 0L)
    }
}
