/*
 * Stops a capture worker thread at most once by requesting a stop, then joining, interrupting and
 * rejoining it with bounded waits.
 */
package com.talvira.desktop

class RetryableDesktopCaptureTermination(
    private val worker: Thread,
    private val requestStop: () -> Unit,
    private val gracefulJoinMillis: Long = 2_000,
    private val interruptedJoinMillis: Long = 500,
) {
    /**
     * Set only after finish succeeds, so a failed check leaves it false and a later call can
     * retry.
     */
    private var terminated: Boolean = false

    @Synchronized
    fun finish() {
        if (terminated) return
        requestStop()
        // The worker cannot join itself, so waiting only happens from other threads.
        if (Thread.currentThread() !== worker) {
            worker.join(gracefulJoinMillis)
            if (worker.isAlive) {
                worker.interrupt()
                worker.join(interruptedJoinMillis)
            }
            check(!worker.isAlive) { "Microphone capture did not stop within its resource bound" }
        }
        terminated = true
    }
}
