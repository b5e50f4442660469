package com.talvira.desktop.core.integration

import org.json.JSONObject

internal fun mergeCommittedV3Delta(
    before: QaV3ReadModel,
    page: QaV3DeltaPage,
): QaV3ReadModel {
    require(before.ownerId == page.ownerId) { "Delta owner does not match the cached read model" }
    // A delta applies only on top of the exact revision it was built from, so a skipped or
    // replayed page fails here.
    require(before.revision == page.baseRevision) { "Delta base does not match the cached read model" }
    val contacts = page.mergeSection(before.contacts, "contacts", page.contacts).toMutableMap()
    var locations = page.mergeSection(before.locations, "locations", page.locations)
    // Contacts that were removed or are no longer visible also lose their locations.
    val hiddenOrRemoved = page.events
        .asSequence()
        .filter { it.section == "contacts" }
        .map { it.entityId }
        .filter { id -> page.contacts[id]?.let { !JSONObject(it).optBoolean("visible", true) } ?: true }
        .toSet()
    // A contact event with no materialized value counts as removed, and a missing "visible" field
    // counts as visible.
    if (hiddenOrRemoved.isNotEmpty()) {
        hiddenOrRemoved.forEach(contacts::remove)
        locations = locations.toMutableMap().also { values ->
            hiddenOrRemoved.forEach(values::remove)
        }.toMap()
    }
    // targetRevision is kept only while a continuation remains, so the last page clears both.
    return QaV3ReadModel(
        ownerId = before.ownerId,
        revision = page.pageEndRevision,
        targetRevision = if (page.continuation == null) null else page.targetRevision,
        continuation = page.continuation,
        currentDeviceJson = before.currentDeviceJson,
        signals = page.mergeSection(before.signals, "signals", page.signals),
        locations = locations,
        chatMessages = page.mergeSection(before.chatMessages, "chat", page.chatMessages),
        contacts = contacts.toMap(),
        unreadChatCount = page.unreadChatCount,
    )
}

private fun QaV3DeltaPage.mergeSection(
    source: Map<String, String>,
    section: String,
    materialized: Map<String, String>,
): Map<String, String> {
    val changedIds = events.asSequence()
        .filter { it.section == section }
        .map { it.entityId }
        .distinct()
        .toList()
    if (changedIds.isEmpty()) {
        return source
    }
    return source.toMutableMap().also { values ->
        for (id in changedIds) {
            // An id named in events but absent from materialized is deleted; otherwise its new
            // value replaces the old one.
            val value = materialized[id]
            if (value == null) {
                values.remove(id)
            } else {
                values[id] = value
            }
        }
    }.toMap()
}
