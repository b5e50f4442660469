/*
 * Backs the settings tabs with Compose state that the UI reads through private setters. Slow work
 * runs either on the runtime's worker via runtime.submit or on a daemon thread, and results are
 * posted back with SwingUtilities.invokeLater. A card-background change follows one path: the API
 * call returns the new appearance, the runtime's appearance is updated, and resolveCardBackgrounds
 * fetches the missing images into cardCache before publishing the paths. A successful account
 * deletion, or one that authorizes cleanup, ends the runtime session, empties the cache and
 * increments accountDeletions.
 */
package com.talvira.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talvira.desktop.core.integration.BoundDesktopDataRoot
import com.talvira.desktop.core.integration.IsolatedQaConfig
import com.talvira.desktop.core.integration.QaAccountAppearance
import com.talvira.desktop.core.integration.QaApiClient
import com.talvira.desktop.core.integration.QaApiException
import com.talvira.desktop.core.integration.QaCardBackgroundDescriptor
import java.net.URI
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

/**
 * What the settings tabs drive besides the runtime, the notification settings (attention wiring)
 * and the audio devices (voice wiring): autostart, the dictation model catalog and installs, the
 * card backgrounds (own and contacts') and account deletion. Every value the UI reads is Compose
 * state written on the Swing thread. [onDictationModelInstalled] rebuilds the dictation engine.
 */
internal class DesktopSettingsServices(
    private val runtime: DesktopQaRuntime,
    dataRoot: BoundDesktopDataRoot,
    qaConfig: IsolatedQaConfig?,
    private val onDictationModelInstalled: () -> Unit = {},
) {
    // reconcileIfEnabled runs once during construction, before autostartEnabled reads isEnabled,
    // so the initial state reflects the reconciled registry.
    val autostart: DesktopAutostartManager = WindowsRegistryDesktopAutostartManager.discover()
        .also { it.reconcileIfEnabled() }
    var autostartEnabled by mutableStateOf(autostart.isEnabled())
        private set
    var autostartError by mutableStateOf<String?>(null)
        private set

    var dictationModels by mutableStateOf<List<DesktopDictationModelItemState>>(emptyList())
        private set
    // With a QA config, the package source keeps only the scheme, host and port of the QA base URI
    // and uses the path "/", so any path, query or fragment is dropped. Store callbacks are posted
    // to the Swing thread because installs report progress from a background thread.
    val dictationModelStore = DesktopDictationModelStore(
        source = qaConfig
            ?.let { HttpDesktopDictationModelPackageSource(apiBaseUri = URI(it.baseUri.scheme, null, it.baseUri.host, it.baseUri.port, "/", null, null)) }
            ?: HttpDesktopDictationModelPackageSource(),
        onState = { next -> SwingUtilities.invokeLater { dictationModels = next } },
    )

    // Cached images live in a card-backgrounds folder under the channel data root, and account
    // deletion clears that folder.
    private val cardCache = DesktopContactCardBackgroundCache(dataRoot.canonicalChannelRoot.resolve("card-backgrounds"))
    var cardBackgrounds by mutableStateOf(DesktopContactCardBackgroundState())
        private set

    var accountDeletion by mutableStateOf(DesktopAccountDeletionState())
        private set
    /** Bumped once an account was deleted and its local data cleared; the shell returns to sign-up. */
    var accountDeletions by mutableStateOf(0)
        private set

    fun setAutostart(enabled: Boolean) {
        // Any exception becomes one fixed user-facing message and the cause is discarded, while a
        // successful call clears an earlier error.
        autostartError = runCatching { autostart.setEnabled(enabled) }
            .exceptionOrNull()
            ?.let { "Не удалось изменить автозапуск." }
        // This re-reads the real state rather than trusting the requested value, and a failing
        // read shows autostart as off.
        autostartEnabled = runCatching { autostart.isEnabled() }.getOrDefault(false)
    }

    fun installDictationModel(language: DesktopDictationModelLanguage) {
        // install blocks, so it runs on a daemon thread that does not keep the JVM alive. The
        // engine is rebuilt only when the store ends Idle with a model installed, and every other
        // outcome reaches the UI only through onState.
        thread(isDaemon = true, name = "talvira-dictation-model") {
            val result = dictationModelStore.install(language)
            if (result.phase == DesktopDictationModelPhase.Idle && result.installed) {
                SwingUtilities.invokeLater(onDictationModelInstalled)
            }
        }
    }

    /** Uploads the cropped own card background and shows the answer's appearance. */
    fun uploadOwnCardBackground(encoded: DesktopEncodedCardBackground) {
        // Without a session the call does nothing. The saving flag is set synchronously, before
        // the worker starts.
        val session = runtime.session ?: return
        cardBackgrounds = cardBackgrounds.copy(saving = true, error = null)
        runtime.submit {
            val result = runCatching {
                runtime.api.updateAccountCardBackground(session, encoded.mimeType, encoded.bytes, encoded.sha256)
            }
            result.onSuccess { appearance ->
                SwingUtilities.invokeLater { runtime.appearance = appearance }
                // This resolves on the same worker, which posts its own state update, so success
                // needs no separate reset here.
                resolveCardBackgrounds(appearance, contactCardDescriptors())
            }.onFailure { error ->
                SwingUtilities.invokeLater {
                    // A failure clears the saving flag and shows the message, leaving the previous
                    // backgrounds in place.
                    cardBackgrounds = cardBackgrounds.copy(saving = false, error = desktopOperationFailureMessage(error))
                }
            }
        }
    }

    fun removeOwnCardBackground() {
        // This mirrors uploadOwnCardBackground, and the returned appearance no longer carries an
        // own background.
        val session = runtime.session ?: return
        cardBackgrounds = cardBackgrounds.copy(saving = true, error = null)
        runtime.submit {
            runCatching { runtime.api.deleteAccountCardBackground(session) }
                .onSuccess { appearance ->
                    SwingUtilities.invokeLater { runtime.appearance = appearance }
                    resolveCardBackgrounds(appearance, contactCardDescriptors())
                }.onFailure { error ->
                    SwingUtilities.invokeLater {
                        cardBackgrounds = cardBackgrounds.copy(saving = false, error = desktopOperationFailureMessage(error))
                    }
                }
        }
    }

    /**
     * Contacts' card backgrounds for the contact pane. They follow the synced contacts (each sync
     * carries their descriptors) and the own appearance.
     */
    @Composable
    fun contactCardBackgrounds(): Map<String, Path> {
        val appearance = runtime.appearance
        val contacts = contactCardDescriptors()
        // The effect restarts whenever the appearance or the contacts' descriptor list changes.
        // Once signed out, state is reset directly without touching the network.
        LaunchedEffect(appearance, contacts) {
            if (runtime.ownerId == null) cardBackgrounds = DesktopContactCardBackgroundState()
            else runtime.submit { resolveCardBackgrounds(appearance, contacts) }
        }
        // This reads Compose state, so the caller recomposes when the worker publishes new paths.
        return cardBackgrounds.contactPaths
    }

    // A null descriptor in a pair means that contact has no background.
    private fun contactCardDescriptors() = runtime.state.contacts.map { it.ownerId to it.cardBackground }

    // Worker thread: downloads what the cache does not hold yet; a failed background is left out.
    private fun resolveCardBackgrounds(
        appearance: QaAccountAppearance?,
        contacts: List<Pair<String, QaCardBackgroundDescriptor?>>,
    ) {
        val session = runtime.session ?: return
        // A null descriptor evicts any cached file, and eviction errors are ignored. Otherwise the
        // cache decides whether to download, passing the wanted descriptor and the cached etag,
        // and any failure yields null.
        fun resolve(ownerId: String, descriptor: QaCardBackgroundDescriptor?): Path? {
            if (descriptor == null) {
                runCatching { cardCache.remove(ownerId) }
                return null
            }
            return runCatching {
                cardCache.resolve(ownerId, descriptor) { wanted, etag -> runtime.api.downloadCardBackground(session, wanted, etag) }
            }.getOrNull()
        }
        // The own background is resolved under the session's owner id, and only when an appearance
        // was supplied.
        val own = appearance?.let { resolve(session.ownerId, it.cardBackground) }
        val contactPaths = contacts
            .mapNotNull { (ownerId, descriptor) -> resolve(ownerId, descriptor)?.let { ownerId to it } }
            .toMap()
        SwingUtilities.invokeLater {
            cardBackgrounds = if (appearance != null) {
                cardBackgrounds.withAppearance(appearance, own, contactPaths)
            } else {
                cardBackgrounds.copy(contactPaths = contactPaths)
            }
        }
    }

    /**
     * Deletes the signed-in account. Success, or a failure that authorizes local cleanup, ends the
     * session with its local data; any other failure keeps everything and is shown.
     */
    fun deleteAccount(nickname: String, recoveryCode: String) {
        val session = runtime.session ?: return
        // The in-flight flag is set synchronously on the next line, so a second request arriving
        // before the worker starts is ignored.
        if (accountDeletion.inFlight) return
        accountDeletion = DesktopAccountDeletionState(DesktopAccountDeletionPhase.Deleting)
        runtime.submit {
            val failure = runCatching {
                runtime.api.deleteCurrentAccount(
                    session,
                    nickname,
                    QaApiClient.ACCOUNT_DELETION_CONFIRMATION,
                    recoveryCode,
                )
            }.exceptionOrNull()
            // Only QaApiException status codes can authorize cleanup. Network and other errors
            // keep the session and its data.
            val cleanup = failure == null ||
                (failure is QaApiException && accountDeletionFailureAuthorizesLocalCleanup(failure.statusCode))
            if (cleanup) {
                // The session ends with its local data before the cache is cleared, and a failure
                // while clearing the cache is ignored.
                runtime.endSession(deleteLocalData = true)
                runCatching { cardCache.clear() }
            }
            SwingUtilities.invokeLater {
                if (cleanup) {
                    cardBackgrounds = DesktopContactCardBackgroundState()
                    accountDeletion = DesktopAccountDeletionState()
                    accountDeletions += 1
                } else {
                    accountDeletion = DesktopAccountDeletionState(
                        DesktopAccountDeletionPhase.Failed,
                        desktopOperationFailureMessage(checkNotNull(failure)),
                    )
                }
            }
        }
    }
}
