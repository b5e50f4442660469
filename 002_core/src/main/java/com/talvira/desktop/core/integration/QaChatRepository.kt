package com.talvira.desktop.core.integration

import java.nio.file.Path

internal const val VOICE_PROFILE_NOT_ELIGIBLE_CODE = "voice_profile_not_eligible"

/**
 * Checks the id alone and inside both derived media ids. A value valid on its own can still fail
 * once prefixed, so it is rejected here.
 */
internal fun validateVoiceCommandId(value: String): String {
    QaProtocolV3Mutation.validateOperationId(value)
    QaProtocolV3Mutation.validateOperationId("desktop-media-$value")
    QaProtocolV3Mutation.validateOperationId("desktop-media-message-$value")
    return value
}

/**
 * The identity check skips the entry-by-entry map comparison when the same instance is passed.
 * Public keys are always compared by content.
 */
internal fun canReuseV3MaterializedMessages(
    previousChatPayloads: Map<String, String>,
    currentChatPayloads: Map<String, String>,
    previousPublicKeys: Map<String, String>,
    currentPublicKeys: Map<String, String>,
): Boolean = (previousChatPayloads === currentChatPayloads || previousChatPayloads == currentChatPayloads) &&
    previousPublicKeys == currentPublicKeys

/**
 * An id present in only one map counts as changed, because the missing side reads as null. Order
 * is previous keys first, then new ones.
 */
internal fun changedV3ChatPayloadIds(
    previous: Map<String, String>,
    current: Map<String, String>,
): Set<String> = (previous.keys + current.keys)
    .filterTo(linkedSetOf()) { id -> previous[id] != current[id] }

/**
 * The caller's array is zeroed on return or throw, so it must not be read afterwards. If validate
 * throws, nothing is cached.
 */
internal fun cacheDecryptedMedia(
    mediaCache: BoundedMediaCache,
    mediaId: String,
    plaintext: ByteArray,
    validate: (ByteArray) -> Unit,
): Path {
    try {
        validate(plaintext)
        return mediaCache.put(mediaId, plaintext)
    } finally {
        // Wipe the decrypted bytes whether or not caching succeeded.
        plaintext.fill(0)
    }
}
