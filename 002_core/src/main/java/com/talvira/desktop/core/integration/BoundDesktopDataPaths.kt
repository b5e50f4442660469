/*
 * Bundles fifteen file-system locations for desktop data into one immutable value: a binding
 * marker, the session, drafts, five outboxes, two databases, cache and capture directories, and
 * three preference files. byLogicalName turns these into a name-to-path map.
 */
package com.talvira.desktop.core.integration

import java.nio.file.Path

/**
 * Equality and copy cover all fifteen paths. Nothing here checks that a path exists or that the
 * paths differ from each other.
 */
data class BoundDesktopDataPaths(
    val channelBindingMarker: Path,
    val session: Path,
    val drafts: Path,
    val textOutbox: Path,
    val chatMutationOutbox: Path,
    val mediaOutbox: Path,
    val receiptOutbox: Path,
    val signalOutbox: Path,
    val v3ReadModelDatabase: Path,
    val v3SnapshotStagingDatabase: Path,
    val mediaCacheDirectory: Path,
    val voiceCaptureDirectory: Path,
    val audioPreferences: Path,
    val notificationPreferences: Path,
    val uiPreferences: Path,
) {
    /**
     * Builds a new LinkedHashMap on every call, so iteration follows the order listed here.
     * Changing the returned map does not affect this object. The keys are fixed snake_case labels,
     * and two keys can map to the same Path.
     */
    fun byLogicalName(): LinkedHashMap<String, Path> = linkedMapOf(
        "channel_binding" to channelBindingMarker,
        "session" to session,
        "drafts" to drafts,
        "text_outbox" to textOutbox,
        "chat_mutation_outbox" to chatMutationOutbox,
        "media_outbox" to mediaOutbox,
        "receipt_outbox" to receiptOutbox,
        "signal_outbox" to signalOutbox,
        "v3_read_model" to v3ReadModelDatabase,
        "v3_snapshot_staging" to v3SnapshotStagingDatabase,
        "media_cache" to mediaCacheDirectory,
        "voice_capture" to voiceCaptureDirectory,
        "audio_preferences" to audioPreferences,
        "notification_preferences" to notificationPreferences,
        "ui_preferences" to uiPreferences,
    )
}
