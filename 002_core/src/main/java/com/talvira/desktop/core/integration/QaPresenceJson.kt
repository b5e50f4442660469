/*
 * Turns one contact's presence JSON into a QaContact and checks the optional device list against
 * limits and against the contact-level values. parseQaContact reads the contact's online and
 * in-app flags, parses each device through parsePresenceDevice, sorts the devices, and then
 * resolves the device count. Only when a devices key is present does it require the count and both
 * flags to match the list. Any failed check throws IllegalArgumentException, and a missing or
 * wrongly typed required key makes the org.json getters throw JSONException.
 */
package com.talvira.desktop.core.integration

import org.json.JSONObject

/**
 * A devices array longer than this is rejected before any of its entries is parsed.
 */
private const val MAX_CONTACT_PRESENCE_DEVICES = 64
private const val MAX_DEVICE_LABEL_CHARS = 160
private const val MAX_TIMESTAMP_CHARS = 128

fun parseQaContact(value: JSONObject): QaContact {
    val online = value.getBoolean("online")
    val inApp = value.getBoolean("in_app")
    val hasDevices = value.has("devices")
    // With no devices key the list is empty, but a key that is present and holds null or a
    // non-array value throws.
    val parsedDevices = if (!hasDevices) {
        emptyList()
    } else {
        val source = value.optJSONArray("devices")
            ?: throw IllegalArgumentException("Contact devices must be an array")
        require(source.length() <= MAX_CONTACT_PRESENCE_DEVICES) {
            "Contact device presence exceeds the Desktop bound"
        }
        List(source.length()) { index -> parsePresenceDevice(source.getJSONObject(index)) }
    }.also { devices ->
        require(devices.map { it.id }.toSet().size == devices.size) {
            "Contact device presence contains duplicate device IDs"
        }
    }
    // Stable order: by platform, then model, then device ID.
    val devices = parsedDevices.sortedWith(
        compareBy(QaPresenceDevice::platform, QaPresenceDevice::model, QaPresenceDevice::id),
    )
    // If device_count is absent or explicitly null, the count falls back to the parsed list size,
    // which is 0 when there is no devices key.
    val deviceCount = if (value.has("device_count") && !value.isNull("device_count")) {
        value.getInt("device_count").also {
            require(it >= 0) { "Contact device count is negative" }
        }
    } else {
        devices.size
    }
    // These checks apply only when the list was sent, which is also what sets
    // devicesAuthoritative. For example, online true with every device offline fails.
    if (hasDevices) {
        require(deviceCount == devices.size) { "Contact device count disagrees with its device array" }
        require(online == devices.any { it.online }) { "Contact online aggregate disagrees with its device array" }
        require(inApp == devices.any { it.inApp }) { "Contact in-app aggregate disagrees with its device array" }
    }
    return QaContact(
        ownerId = value.getString("owner_id"),
        label = value.getString("owner_label"),
        online = online,
        inApp = inApp,
        publicKeyBase64 = value.nullableString("identity_public_key"),
        visible = value.optBoolean("visible", true),
        lastSeenAt = value.rawTimestamp("last_seen_at"),
        devices = devices,
        deviceCount = deviceCount,
        devicesAuthoritative = hasDevices,
        cardBackground = if (value.has("card_background") && !value.isNull("card_background")) {
            parseQaCardBackgroundDescriptor(
                value.getJSONObject("card_background"),
                value.getString("owner_id"),
            )
        } else {
            null
        },
        locationVisibleToCurrentAccount = value.optBoolean(
            "location_visible_to_current_account",
            false,
        ),
    )
}

private fun parsePresenceDevice(value: JSONObject): QaPresenceDevice {
    val id = value.getString("id")
    // The same rule applies to model: the value must be non-blank and at most 160 characters.
    require(id.isNotBlank() && id.length <= MAX_DEVICE_LABEL_CHARS) { "Presence device ID is invalid" }
    val model = value.getString("model")
    require(model.isNotBlank() && model.length <= MAX_DEVICE_LABEL_CHARS) {
        "Presence device model is invalid"
    }
    val platform = value.getString("platform")
    // Only these exact lowercase strings pass, so "Android" is rejected.
    require(platform == "android" || platform == "windows") { "Presence device platform is unsupported" }
    return QaPresenceDevice(
        id = id,
        model = model,
        platform = platform,
        online = value.getBoolean("online"),
        inApp = value.getBoolean("in_app"),
        lastSeenAt = value.rawTimestamp("last_seen_at"),
    )
}

/**
 * Blank text counts as absent, so a value of "  " gives null, just as a missing key does.
 */
private fun JSONObject.nullableString(name: String): String? =
    if (!has(name) || isNull(name)) null else getString(name).ifBlank { null }

// Keeps the raw textual form of the value, truncated to a bounded length.
private fun JSONObject.rawTimestamp(name: String): String? =
    if (!has(name) || isNull(name)) null else opt(name)?.toString().orEmpty().take(MAX_TIMESTAMP_CHARS)
