/*
 * Holds at most capacity non-blank string IDs and evicts the least recently added or looked-up one
 * once that limit is passed; every public method holds the instance lock.
 */
package com.talvira.desktop.core.integration

internal class BoundedIdLedger(
    private val capacity: Int,
) {
    // Access-ordered, so the least recently touched IDs are evicted first.
    private val entries = LinkedHashMap<String, Unit>(16, 0.75f, true)

    init {
        require(capacity > 0) { "ID ledger capacity must be positive" }
    }

    @Synchronized
    fun add(id: String): Boolean {
        require(id.isNotBlank()) { "Blank IDs are not accepted" }
        // Re-adding a known ID returns false but still moves it to the most recent end.
        val isNew = !entries.containsKey(id)
        entries[id] = Unit
        trim()
        return isNew
    }

    @Synchronized
    fun addAll(ids: Iterable<String>) {
        ids.forEach { add(it) }
    }

    @Synchronized
    fun contains(id: String): Boolean = entries[id] != null

    @Synchronized
    fun replaceWith(ids: Iterable<String>) {
        entries.clear()
        // With capacity 2 and ids a, b, c, only b and c remain.
        addAll(ids)
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }

    @Synchronized
    fun size(): Int = entries.size

    @Synchronized
    fun snapshot(): Set<String> = entries.keys.toSet()

    private fun trim() {
        // Iteration starts at the eldest entry, so each pass removes the least recently touched
        // ID.
        while (entries.size > capacity) {
            val iterator = entries.entries.iterator()
            check(iterator.hasNext())
            iterator.next()
            iterator.remove()
        }
    }
}
