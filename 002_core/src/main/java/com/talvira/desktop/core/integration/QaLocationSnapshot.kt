/*
 * Holds one validated location report, with timestamps kept as ISO-8601 instant strings and
 * batteryPercent null when unreported.
 */
package com.talvira.desktop.core.integration

data class QaLocationSnapshot(
    val deviceId: String,
    val ownerId: String,
    val ownerLabel: String,
    val deviceDisplayName: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val batteryPercent: Int?,
    val capturedAt: String,
    val receivedAt: String,
    val timezoneId: String,
)
