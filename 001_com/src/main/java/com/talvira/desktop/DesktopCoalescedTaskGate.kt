package com.talvira.desktop

/**
 * Trailing-edge coalescing gate.
 *
 * At most one task runs at a time. Requests received while that task is active collapse into a
 * single next run that receives the latest task.
 */
internal class DesktopCoalescedTaskGate(
    private val dispatch: (() -> Unit) -> Unit
) {
    private var queuedOrRunning = false
    private var followUpRequested = false
    private var latestTask: (() -> Unit)? = null
    private var activeCount = 0
    private var maximumActiveCount = 0
    private var acceptedRequestCount = 0L
    private var coalescedRequestCount = 0L
    private var executedTaskCount = 0L

    /**
     * Returns true only when this call dispatched a run; false means it was folded into the
     * pending one.
     */
    fun request(task: () -> Unit): Boolean {
        synchronized(this) {
            acceptedRequestCount += 1
            latestTask = task
            if (queuedOrRunning) {
                followUpRequested = true
                coalescedRequestCount += 1
                return false
            }

            queuedOrRunning = true
        }
        // Dispatched outside the lock so a dispatcher that runs inline never holds it during the
        // task.
        dispatch(::runOne)
        return true
    }

    @Synchronized
    fun cancelPending() {
        latestTask = null
        followUpRequested = false
        // queuedOrRunning stays set: a dispatched run that has not started yet finds no task and
        // clears it, and while a task is executing, its finally block clears it.
    }

    @Synchronized
    fun snapshot(): DesktopCoalescedTaskGateSnapshot = DesktopCoalescedTaskGateSnapshot(
        queuedOrRunning = queuedOrRunning,
        followUpRequested = followUpRequested,
        activeCount = activeCount,
        maximumActiveCount = maximumActiveCount,
        acceptedRequestCount = acceptedRequestCount,
        coalescedRequestCount = coalescedRequestCount,
        executedTaskCount = executedTaskCount
    )

    private fun runOne() {
        val task: () -> Unit
        synchronized(this) {
            val current = latestTask
            latestTask = null
            followUpRequested = false
            // Null when cancelPending ran after dispatch and nothing was requested since; the gate
            // then goes idle.
            if (current == null) {
                queuedOrRunning = false
                return
            }
            activeCount += 1
            maximumActiveCount = maxOf(maximumActiveCount, activeCount)
            executedTaskCount += 1
            task = current
        }

        try {
            task()
        } finally {
            val runAgain: Boolean
            synchronized(this) {
                activeCount -= 1
                if (latestTask == null && !followUpRequested) {
                    queuedOrRunning = false
                    runAgain = false
                } else {
                    followUpRequested = false
                    runAgain = true
                }
            }
            if (runAgain) dispatch(::runOne)
        }
    }
}
