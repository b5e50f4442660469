/*
 * Converts typing activity between Kotlin values and JSON. Outgoing commands become a JSON string,
 * and incoming JSON objects are validated strictly into activity records. Every failed check
 * throws IllegalArgumentException.
 */
package com.talvira.desktop.core.integration

import org.json.JSONObject

object QaTypingWire {
    const val MAX_INCOMING_TTL_MILLIS = 8_000L
    private val incomingKeys = setOf("type", "sender_owner_id", "active", "ttl_ms")

    internal fun encode(command: QaTypingCommand): String {
        require(command.recipientOwnerId.isNotBlank() && command.recipientOwnerId.length <= 256) {
            "Typing recipient is invalid"
        }
        return JSONObject()
            .put("type", "typing.activity.v1")
            .put("recipient_owner_id", command.recipientOwnerId)
            .put("action", command.action.wireValue)
            .toString()
    }

    fun decodeIncoming(value: JSONObject): QaIncomingTypingActivity {
        // The key set must match exactly, so any extra or missing field is rejected.
        require(value.keySet() == incomingKeys) { "Typing activity schema is invalid" }
        require(value.getString("type") == "typing.activity.v1") { "Typing activity type is invalid" }
        val sender = value.getString("sender_owner_id")
        require(sender.isNotBlank() && sender.length <= 256) { "Typing sender is invalid" }
        // Safe casts reject values like the string "true" or "5" instead of coercing them.
        val active = value.get("active") as? Boolean
            ?: throw IllegalArgumentException("Typing active flag is invalid")
        val ttlInput = value.get("ttl_ms") as? Number
            ?: throw IllegalArgumentException("Typing TTL is invalid")
        // toLong truncates fractional TTLs, so 1500.9 becomes 1500 before the range check.
        val ttl = ttlInput.toLong()
        // An active record needs a TTL in 1..8000 ms, and an inactive one must send exactly 0.
        if (active) {
            require(ttl in 1..MAX_INCOMING_TTL_MILLIS) { "Typing TTL is outside bounds" }
        } else {
            require(ttl == 0L) { "Inactive typing TTL must be zero" }
        }
        return QaIncomingTypingActivity(
            senderOwnerId = sender,
            active = active,
            ttlMillis = ttl,
        )
    }
}
