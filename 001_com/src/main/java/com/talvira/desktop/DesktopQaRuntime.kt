package com.talvira.desktop

import com.talvira.desktop.core.integration.DesktopRuntimeChannel
import com.talvira.desktop.core.integration.DesktopRuntimeSelection
import com.talvira.desktop.core.integration.ProductionProtocolV3Policy
import com.talvira.desktop.core.integration.QaApiException
import com.talvira.desktop.core.integration.QaConversationEntry
import com.talvira.desktop.core.integration.VoiceOpusOggV1

/**
 * Only a 401 allows local cleanup after a failed account deletion; every other status keeps local
 * data.
 */
internal fun accountDeletionFailureAuthorizesLocalCleanup(statusCode: Int): Boolean =
    statusCode == 401

internal fun isVoiceProfileNotEligible(error: Throwable): Boolean =
    error is QaApiException &&
        error.statusCode == 409 &&
        error.code == "voice_profile_not_eligible"

internal fun desktopRestoreFailureMessage(error: QaApiException): String? {
    if (error.statusCode != 401) return null
    // A 401 with no error code still gets the restore message; a 401 with any other code returns
    // null.
    if (error.code != null && error.code != ACCOUNT_RESTORE_CREDENTIALS_INVALID_CODE) return null
    val incident = error.incidentId?.let { " Код инцидента: $it." }.orEmpty()
    return "Не удалось восстановить старый аккаунт. Проверьте точное имя аккаунта и " +
        "20-символьный код восстановления. Новый аккаунт создавать не нужно.$incident"
}

/**
 * The finalized preview is kept only when it was not durably queued and the server answered 409
 * voice_profile_not_eligible.
 */
internal fun shouldPreserveFinalizedVoicePreview(
    error: Throwable,
    durablyQueued: Boolean,
): Boolean = !durablyQueued && isVoiceProfileNotEligible(error)

internal fun shouldSuppressIncomingMessage(
    foreground: Boolean,
    visibleConversationOwnerId: String?,
    senderOwnerId: String,
): Boolean = foreground && visibleConversationOwnerId == senderOwnerId

internal fun shouldSurfaceIncomingNotification(message: QaConversationEntry): Boolean =
    message.authenticatedDecryption &&
        message.readAt == null &&
        message.listenedAt == null

/**
 * Both the text and the generation must match, so identical text under a newer generation keeps
 * the draft.
 */
internal fun shouldClearDraftAfterCommittedSend(
    current: String?,
    submitted: String,
    currentGeneration: Long,
    submittedGeneration: Long,
): Boolean =
    current == submitted && currentGeneration == submittedGeneration

internal fun showIncomingMessageNotificationIfEligible(
    message: QaConversationEntry,
    senderLabel: String,
    settings: DesktopNotificationSettings,
    foreground: Boolean,
    visibleConversationOwnerId: String?,
    notifier: DesktopNotifier,
): Boolean {
    // Only authenticated, unread and unlistened messages pass; then a visible conversation with
    // the sender suppresses it, and a null policy result also means no notification.
    if (!shouldSurfaceIncomingNotification(message)) return false
    if (
        shouldSuppressIncomingMessage(
            foreground = foreground,
            visibleConversationOwnerId = visibleConversationOwnerId,
            senderOwnerId = message.senderOwnerId,
        )
    ) {
        return false
    }
    val notification = DesktopNotificationPolicy.message(settings, senderLabel, message.text)
        ?: return false
    notifier.show(notification)
    return true
}

/**
 * The codec must be available on both channels; production follows the advertised profiles, while
 * QA follows the flag.
 */
internal fun effectiveVoiceProfileCapabilityEnabled(
    runtimeSelection: DesktopRuntimeSelection,
    voiceOpusOggEnabledForQa: Boolean,
): Boolean = VoiceOpusOggV1.codecAvailable() &&
    when (runtimeSelection.channel) {
        DesktopRuntimeChannel.ProductionV3 ->
            ProductionProtocolV3Policy.advertisedProfiles.contains(
                "voice.opus_ogg.v1",
            )
        DesktopRuntimeChannel.IsolatedQa -> voiceOpusOggEnabledForQa
    }

internal fun voicePlaybackCompletionCanMarkListened(messageId: String): Boolean =
    !isVoiceDraftPlaybackId(messageId)

/** Capture must stop once the app leaves the foreground or another owner's conversation is visible. */
internal fun activeVoiceCaptureMustStop(
    recordingPhase: DesktopVoiceRecordingPhase,
    recordingOwnerId: String?,
    foreground: Boolean,
    visibleConversationOwnerId: String?,
): Boolean =
    recordingPhase == DesktopVoiceRecordingPhase.Recording &&
        (!foreground || recordingOwnerId != visibleConversationOwnerId)

/**
 * Authorization checks only the capability, the session profiles and the
 * owner's eligibility.
 */
internal fun voiceSendMutationAuthorized(
    capabilityEnabled: Boolean,
    sessionProfiles: Collection<String>,
    eligibleOwnerIds: Set<String>,
    ownerId: String,
): Boolean =
    capabilityEnabled &&
        sessionProfiles.contains("voice.opus_ogg.v1") &&
        eligibleOwnerIds.contains(ownerId)

/**
 * The revision advances only to a durable revision not behind the previous one, with null previous
 * counted as 0. With previous 5 and materialized 7, durable 7 gives 7 and durable 6 keeps 5.
 */
internal fun advanceCommittedSyncAppliedRevision(
    previousRevision: Long?,
    materializedRevision: Long,
    durableRevision: Long?,
): Long? {
    require(previousRevision == null || previousRevision >= 0L)
    require(materializedRevision >= 0L)
    return if (
        durableRevision == materializedRevision &&
        materializedRevision >= (previousRevision ?: 0L)
    ) {
        materializedRevision
    } else {
        previousRevision
    }
}

private const val ACCOUNT_RESTORE_CREDENTIALS_INVALID_CODE = "account_restore_credentials_invalid"

internal class DesktopQaRuntime {
    fun acceptRepositoryRefreshedSession(session: com.talvira.desktop.core.storage.DesktopSession) {}
    fun requestDeltaSync() {}
    fun requestTransitionRecovery(trigger: com.talvira.desktop.core.integration.DesktopRecoveryTrigger) {}
}
