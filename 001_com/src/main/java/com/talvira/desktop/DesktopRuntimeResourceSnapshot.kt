/*
 * Records a point-in-time set of desktop runtime resource counts: schedulers, realtime clients,
 * voice handles, outboxes, media cache, delta-sync and watchdog counters. As a data class, two
 * snapshots compare field by field.
 */
package com.talvira.desktop

/**
 * The nullable deltaWatchdogNextDelayMillis is the only field that can be null, so code reading it
 * must handle that case.
 */
internal data class DesktopRuntimeResourceSnapshot(
    val closed: Boolean,
    val runtimeSchedulerCount: Int,
    val realtimeClientCount: Int,
    val realtimeSchedulerCount: Int,
    val signalCoordinatorCount: Int,
    val signalScheduledTaskCount: Int,
    val acceptedSignalIdCount: Int,
    val voiceHandleCount: Int,
    val rememberedVoiceStateCount: Int,
    val typingIncomingOwnerCount: Int,
    val typingKnownMessageIdCount: Int,
    val typingScheduledTaskCount: Int,
    val knownNotificationMessageIdCount: Int,
    val knownNotificationSignalIdCount: Int,
    val textOutboxCount: Int,
    val receiptOutboxCount: Int,
    val signalOutboxCount: Int,
    val mediaOutboxCount: Int,
    val mediaCacheBytes: Long,
    val mediaCacheFiles: Int,
    val mediaCacheCapacityBytes: Long,
    val voiceIoSchedulerCount: Int,
    val voiceCaptureHandleCount: Int,
    val voiceOutputHandleCount: Int,
    val voiceTempFileCount: Int,
    val voiceTempBytes: Long,
    val deltaWatchdogScheduledTaskCount: Int,
    val deltaWatchdogTickCount: Long,
    val deltaWatchdogNextDelayMillis: Long?,
    val deltaSyncQueuedOrRunning: Boolean,
    val deltaSyncActiveCount: Int,
    val deltaSyncMaximumActiveCount: Int,
    val deltaSyncAcceptedRequestCount: Long,
    val deltaSyncCoalescedRequestCount: Long,
    val deltaSyncExecutedTaskCount: Long,
    val draftCount: Int,
    val inFlightSignalCommandCount: Int,
) {
    /**
     * This is recomputed on every read and is not a constructor property, so equals, hashCode,
     * copy and toString leave it out. It sums only the four handle counts, not schedulers or temp
     * files. For example, 1 client, 2 voice handles, 0 capture and 1 output handle give 4.
     */
    val ownedOpenHandleProxy: Int
        get() = realtimeClientCount + voiceHandleCount + voiceCaptureHandleCount + voiceOutputHandleCount
}
