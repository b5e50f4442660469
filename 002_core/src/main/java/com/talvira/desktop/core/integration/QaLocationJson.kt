/*
 * Validates a JSON location report into a QaLocationSnapshot and reduces many snapshots to the
 * newest one per owner. parseQaLocation reads each field through the private text and timestamp
 * checks. It throws IllegalArgumentException at the first bad value and fills defaults for
 * optional fields. latestQaLocations relies on those checks, because it parses the stored
 * timestamp strings again when comparing.
 */
package com.talvira.desktop.core.integration

import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

fun parseQaLocation(value: JSONObject): QaLocationSnapshot {
    val deviceId = value.boundedLocationText("device_id")
    val ownerId = value.boundedLocationText("owner_id")
    // Owner label falls back to the owner id. Latitude, longitude and accuracy must be finite and
    // in range, and a missing accuracy counts as 0.0 metres.
    return QaLocationSnapshot(
        deviceId = deviceId,
        ownerId = ownerId,
        ownerLabel = value.optionalBoundedLocationText("owner_label") ?: ownerId,
        deviceDisplayName = value.optionalBoundedLocationText("model")
            ?: "Мобильное устройство",
        latitude = value.getDouble("latitude").takeIf { it.isFinite() && it in -90.0..90.0 }
            ?: throw IllegalArgumentException("Location latitude is invalid"),
        longitude = value.getDouble("longitude").takeIf { it.isFinite() && it in -180.0..180.0 }
            ?: throw IllegalArgumentException("Location longitude is invalid"),
        accuracyMeters = value.optDouble("accuracy_m", 0.0)
            .takeIf { it.isFinite() && it in 0.0..MAX_LOCATION_ACCURACY_METERS }
            ?: throw IllegalArgumentException("Location accuracy is invalid"),
        batteryPercent = if (!value.has("battery_percent") || value.isNull("battery_percent")) {
            // An absent or JSON-null battery gives null, while a present value outside 0..100,
            // such as 101, throws.
            null
        } else {
            value.getInt("battery_percent").takeIf { it in 0..100 }
                ?: throw IllegalArgumentException("Location battery is invalid")
        },
        capturedAt = value.boundedLocationText("captured_at").also(::requireInstant),
        receivedAt = value.optionalBoundedLocationText("received_at")
            ?.also(::requireInstant)
            ?: value.boundedLocationText("captured_at").also(::requireInstant),
        timezoneId = (value.optionalBoundedLocationText("timezone_id") ?: "Etc/UTC")
            .also { runCatching { ZoneId.of(it) }.getOrElse {
                // Timezone defaults to Etc/UTC and must be an id that ZoneId.of accepts; a missing
                // or blank received_at likewise reuses captured_at.
                throw IllegalArgumentException("Location timezone is invalid", it)
            } },
    )
}

/**
 * Keeps one snapshot per ownerId: the latest capturedAt wins, ties go to the later receivedAt,
 * then the larger deviceId. Results are ordered by ownerLabel, and groupBy yields no empty groups,
 * so the error branch does not fire.
 */
fun latestQaLocations(values: Iterable<QaLocationSnapshot>): List<QaLocationSnapshot> =
    values.groupBy { it.ownerId }
        .values
        .map { candidates ->
            candidates.maxWithOrNull(
                compareBy<QaLocationSnapshot>(
                    { Instant.parse(it.capturedAt) },
                    { Instant.parse(it.receivedAt) },
                    { it.deviceId },
                ),
            ) ?: error("Location group is empty")
        }
        .sortedBy(QaLocationSnapshot::ownerLabel)

/**
 * A blank value, or one over 200 characters, throws IllegalArgumentException.
 */
private fun JSONObject.boundedLocationText(name: String): String =
    getString(name).takeIf { it.isNotBlank() && it.length <= MAX_LOCATION_TEXT_CHARS }
        ?: throw IllegalArgumentException("Location $name is invalid")

/**
 * Missing, JSON-null or blank values return null so the caller's default applies, and a non-blank
 * value over 200 characters throws.
 */
private fun JSONObject.optionalBoundedLocationText(name: String): String? {
    if (!has(name) || isNull(name)) return null
    return optString(name).takeIf { it.isNotBlank() }?.takeIf {
        it.length <= MAX_LOCATION_TEXT_CHARS
    } ?: if (optString(name).isBlank()) {
        null
    } else {
        throw IllegalArgumentException("Location $name is invalid")
    }
}

private fun requireInstant(value: String) {
    runCatching { Instant.parse(value) }
        .getOrElse { throw IllegalArgumentException("Location timestamp is invalid", it) }
}

private const val MAX_LOCATION_TEXT_CHARS = 200
private const val MAX_LOCATION_ACCURACY_METERS = 100_000.0
