package com.talvira.desktop.core.integration

private interface QaMediaOutboxPersistence {
    /**
     * Takes the whole outbox as one serialized string, and null is allowed.
     */
    fun replace(serialized: String?)
}
