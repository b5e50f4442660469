package com.talvira.desktop.core.integration

import org.json.JSONObject

/**
 * Binding fields of the JSON stores, under the same names the bound preference files use.
 */
internal object DesktopStorageBindingJson {
    private const val CHANNEL_ID = "network_channel_id"
    private const val BINDING_SHA256 = "storage_binding_sha256"

    /** Writes nothing for an unbound store; returns root so further fields can be chained. */
    fun put(root: JSONObject, binding: DesktopStorageBinding?): JSONObject {
        if (binding != null) {
            root.put(CHANNEL_ID, binding.channelId)
            root.put(BINDING_SHA256, binding.bindingSha256)
        }
        return root
    }

    /** A bound document read with no expected binding fails, and so does the reverse. */
    fun requireExpected(root: JSONObject, expected: DesktopStorageBinding?) {
        val stored = when {
            !root.has(CHANNEL_ID) && !root.has(BINDING_SHA256) -> null
            root.has(CHANNEL_ID) && root.has(BINDING_SHA256) ->
                DesktopStorageBinding(root.getString(CHANNEL_ID), root.getString(BINDING_SHA256))
            else -> throw IllegalStateException("Stored channel binding is incomplete")
        }
        check(stored == expected) { "Stored data belongs to another network channel" }
    }
}
