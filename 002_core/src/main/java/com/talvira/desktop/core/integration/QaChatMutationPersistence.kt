package com.talvira.desktop.core.integration

internal interface QaChatMutationPersistence {
    fun replace(serialized: String?)
}
