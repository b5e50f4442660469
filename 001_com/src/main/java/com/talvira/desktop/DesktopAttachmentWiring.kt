/*
 * Shows the open conversation and moves attachments, media and "call me" signals between the user
 * and the runtime. Files from the attach menu, a drop, Ctrl+V or the clipboard menu item all go
 * through sendDesktopAttachments, which turns each path into a selection and hands it to
 * sendDesktopAttachment. That function reads the file within its bound inside runtime.submit,
 * enqueues it, zeroes the bytes and requests a delta sync. Signals take the same route: enqueue on
 * the repository, then requestDeltaSync. The pane keeps three pieces of state: the shown contact,
 * whether a drag is over it, and which image the lightbox shows.
 */
package com.talvira.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvira.desktop.core.integration.QaContact
import com.talvira.desktop.core.integration.QaConversationEntry
import com.talvira.desktop.core.integration.QaSignal
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * The conversation pane with its attachments (file dialog, drop, paste, received media and the
 * image lightbox), voice messages, dictation and the "call me" signal.
 */
@Composable
internal fun DesktopConversationWiring(
    runtime: DesktopQaRuntime,
    voice: DesktopVoiceWiring,
    dictationLanguage: DesktopDictationLanguage,
    onDictationLanguage: (DesktopDictationLanguage) -> Unit,
) {
    val colors = LocalDesktopColors.current
    // The contact stays null while no owner is signed in or a recovery code is pending, and null
    // turns off drop, paste and the signal strip.
    val contact = runtime.state.contacts.firstOrNull { it.ownerId == runtime.selectedOwnerId }
        ?.takeIf { runtime.ownerId != null && runtime.enrollment.recoveryCode == null }
    // Set by the drop source, and only ever true while a contact is shown, because onDragActive
    // also checks the contact.
    var dragActive by remember { mutableStateOf(false) }
    // The message id and the decrypted file path of the image the lightbox shows; null keeps the
    // lightbox closed.
    var lightbox by remember { mutableStateOf<Pair<String, Path>?>(null) }
    // A single drop source is kept across recompositions, while its binding is remade for each
    // contact.
    val dropSource = remember { DesktopExternalFileDropSource() }
    // Keyed on the contact's owner id, so switching conversations closes the old binding and binds
    // new callbacks that capture the current contact; without the key, drops would go to the
    // previous contact.
    DisposableEffect(contact?.ownerId) {
        val binding = dropSource.bind(
            onDragActive = { dragActive = it && contact != null },
            onDrop = { paths -> contact != null && sendDesktopAttachments(runtime, contact.ownerId, paths) },
        )
        onDispose { binding.close() }
    }
    // Capture stops once the app leaves the foreground, another conversation shows or this pane goes.
    val voiceState = voice.voiceIoState
    // The effect restarts whenever the recording phase, the recording owner, the foreground flag
    // or the visible conversation changes, and re-checks whether capture must stop.
    LaunchedEffect(voiceState.recordingPhase, voiceState.recordingOwnerId, runtime.foreground, runtime.visibleConversationOwnerId) {
        if (activeVoiceCaptureMustStop(voiceState.recordingPhase, voiceState.recordingOwnerId, runtime.foreground, runtime.visibleConversationOwnerId)) {
            voice.cancelRecording()
        }
    }
    // Keyed on Unit, so onDispose runs only when the pane leaves composition, and it cancels only
    // a recording that is still in progress.
    DisposableEffect(Unit) {
        onDispose { if (voice.voiceIoState.recordingPhase == DesktopVoiceRecordingPhase.Recording) voice.cancelRecording() }
    }
    Box(
        Modifier
            .fillMaxSize()
            .desktopExternalFileDropTarget(dropSource.takeIf { contact != null })
            .onPreviewKeyEvent { event ->
                // Ctrl+V with files on the clipboard sends them; plain text pastes into the composer.
                if (contact == null || event.type != KeyEventType.KeyDown || !event.isCtrlPressed || event.key != Key.V) {
                    // Returning false passes the key on, so the composer still gets its normal
                    // text paste.
                    false
                } else {
                    // The event is consumed only when at least one clipboard path became a
                    // sendable selection; otherwise Ctrl+V falls through to the text paste.
                    val paths = desktopClipboardPaths()
                    paths.isNotEmpty() && sendDesktopAttachments(runtime, contact.ownerId, paths)
                }
            },
    ) {
        Column(Modifier.fillMaxSize()) {
            // The signal strip sits above the conversation and appears only while a contact is
            // shown.
            contact?.let { DesktopSignalStrip(runtime, it) }
            Box(Modifier.weight(1f)) {
                DesktopRuntimeConversationPane(
                    runtime = runtime,
                    messageExtras = { message ->
                        DesktopMessageMediaExtras(runtime, voice, message, onOpenImage = { id, path ->
                            lightbox = null
                            lightbox = id to path
                        })
                    },
                    composerActions = { selected ->
                        DesktopAttachmentButton(runtime, selected)
                        DesktopVoiceComposerActions(voice, selected)
                        DesktopDictationComposerActions(voice, selected, dictationLanguage, onDictationLanguage)
                        DesktopCallMeButton(runtime, selected)
                    },
                    composerAppend = voice.composerAppend,
                )
            }
        }
        // A translucent overlay over the whole pane while files are dragged over it, with 12dp
        // padding and a primary-colour border.
        if (dragActive) {
            Surface(
                modifier = Modifier.fillMaxSize().padding(12.dp).testTag("attachment_drop_overlay"),
                shape = RoundedCornerShape(16.dp),
                color = colors.surface.copy(alpha = 0.85f),
                border = BorderStroke(2.dp, colors.primary),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text("Отпустите файлы, чтобы отправить их", color = colors.text, fontSize = 16.sp)
                }
            }
        }
    }
    // Drawn after the Box so it sits on top of the pane; closing it clears the state.
    lightbox?.let { (id, path) -> DesktopImageLightbox(path = path, messageId = id, onClose = { lightbox = null }) }
}

/** Queues the dropped or pasted files as attachments of [ownerId]; false when none is a file. */
internal fun sendDesktopAttachments(runtime: DesktopQaRuntime, ownerId: String, paths: List<Path>): Boolean {
    // Any path that fails to become a selection is skipped without an error. For example, three
    // dropped paths of which one fails give two attachments and a result of true.
    val selections = paths.mapNotNull { path -> runCatching { desktopMediaSelectionFromDroppedPath(path) }.getOrNull() }
    // Each selection is submitted as its own runtime task.
    selections.forEach { sendDesktopAttachment(runtime, ownerId, it) }
    return selections.isNotEmpty()
}

/** Reads the selected file within its bound, encrypts and queues it, then drains and syncs. */
internal fun sendDesktopAttachment(runtime: DesktopQaRuntime, ownerId: String, selection: DesktopMediaSelection) =
    runtime.submit { repository ->
        val bytes = readBoundedDesktopAttachment(selection.path, selection.mimeType)
        // The finally block zeroes the plaintext whether enqueueMedia succeeds or throws; the
        // reader already zeroes its own buffer on a failed read.
        try {
            repository.enqueueMedia(
                recipientOwnerId = ownerId,
                bytes = bytes,
                mimeType = selection.mimeType,
                fileName = selection.path.fileName.toString(),
                durationSeconds = selection.durationSeconds,
                caption = selection.caption,
            )
        } finally {
            bytes.fill(0)
        }
        // Reached only after a successful enqueue, because an exception skips the sync request.
        runtime.requestDeltaSync()
    }

@Composable
private fun DesktopAttachmentButton(runtime: DesktopQaRuntime, contact: QaContact) {
    val colors = LocalDesktopColors.current
    var open by remember { mutableStateOf(false) }
    // Closes the menu first. A null choice sends nothing. An IllegalStateException shows its own
    // message, and any other exception shows the generic read error.
    fun choose(kind: String) {
        open = false
        try {
            chooseDesktopMedia(kind)?.let { sendDesktopAttachment(runtime, contact.ownerId, it) }
        } catch (error: Exception) {
            runtime.operationError = if (error is IllegalStateException) error.message else "Не удалось прочитать выбранный файл."
        }
    }
    Box {
        // The menu opens only for a contact with a public key, since attachments are sent to that
        // contact.
        IconButton(
            onClick = { open = !open },
            enabled = contact.publicKeyBase64 != null,
            modifier = Modifier.accessibleFocusRing().semantics { contentDescription = "Прикрепить" }.testTag("attachment_menu"),
        ) {
            Icon(Icons.Outlined.AttachFile, null, tint = colors.muted)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text("Изображение…") }, onClick = { choose("image") }, modifier = Modifier.testTag("attachment_image"))
            DropdownMenuItem(text = { Text("Аудио…") }, onClick = { choose("audio") }, modifier = Modifier.testTag("attachment_audio"))
            DropdownMenuItem(text = { Text("Файл…") }, onClick = { choose("file") }, modifier = Modifier.testTag("attachment_file"))
            DropdownMenuItem(
                text = { Text("Вставить файл из буфера обмена") },
                onClick = {
                    open = false
                    if (!sendDesktopAttachments(runtime, contact.ownerId, desktopClipboardPaths())) {
                        // Shown when no clipboard path could be turned into an attachment,
                        // including when the clipboard holds no files.
                        runtime.operationError = "В буфере обмена нет файлов."
                    }
                },
                modifier = Modifier.testTag("attachment_paste"),
            )
        }
    }
}

/** Content of a media message inside its bubble: image, file or audio player. */
@Composable
private fun DesktopMessageMediaExtras(
    runtime: DesktopQaRuntime,
    voice: DesktopVoiceWiring,
    message: QaConversationEntry,
    onOpenImage: (String, Path) -> Unit,
) {
    // Adds nothing for messages without media, messages still pending, or messages whose
    // decryption was not authenticated.
    if (message.mediaId == null || message.pending || !message.authenticatedDecryption) return
    val mime = message.mediaMimeType.orEmpty()
    // Buttons take the bubble's text colour, so they read on own and incoming bubbles alike.
    val buttonColors = ButtonDefaults.textButtonColors(contentColor = LocalContentColor.current)
    Row(
        modifier = Modifier.padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when {
            // Voice metadata takes priority over the MIME type, so a voice message gets the audio
            // player even when its type is not audio.
            message.voiceMetadata != null || mime.startsWith("audio/") -> DesktopAudioMessagePlayer(voice, message)
            mime.startsWith("image/") -> TextButton(
                onClick = { voice.withMediaPath(message.id) { path -> onOpenImage(message.id, path) } },
                colors = buttonColors,
                modifier = Modifier.accessibleFocusRing().testTag("media_open_image_${message.id}"),
            ) { Text("Открыть изображение") }
            else -> {
                // The Open button appears only where AWT supports the OPEN action; the Save button
                // is always shown.
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                    TextButton(
                        onClick = {
                            voice.withMediaPath(message.id) { path ->
                                runCatching { Desktop.getDesktop().open(path.toFile()) }
                                    .onFailure { runtime.operationError = "Не удалось открыть файл." }
                            }
                        },
                        colors = buttonColors,
                        modifier = Modifier.accessibleFocusRing().testTag("media_open_${message.id}"),
                    ) { Text("Открыть") }
                }
                TextButton(
                    onClick = { voice.withMediaPath(message.id) { path -> saveDesktopMedia(runtime, path, message.mediaFileName ?: "attachment") } },
                    colors = buttonColors,
                    modifier = Modifier.accessibleFocusRing().testTag("media_save_${message.id}"),
                ) { Text("Сохранить…") }
            }
        }
    }
}

// Asks where to keep the decrypted file and copies it there.
private fun saveDesktopMedia(runtime: DesktopQaRuntime, source: Path, fileName: String) {
    // The dialog has no owner frame. A FileDialog is modal, so showing it blocks until the user
    // confirms or cancels.
    val dialog = FileDialog(null as Frame?, "Сохранить вложение", FileDialog.SAVE)
    dialog.file = fileName
    dialog.isVisible = true
    // After a cancel the files array is empty and nothing is copied.
    val target = dialog.files.firstOrNull()?.toPath() ?: return
    // The copy runs as a runtime task and overwrites a file that already exists at the target.
    runtime.submit { Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING) }
}

@Composable
private fun DesktopCallMeButton(runtime: DesktopQaRuntime, contact: QaContact) {
    val colors = LocalDesktopColors.current
    IconButton(
        onClick = {
            runtime.submit { repository ->
                repository.enqueueSignal(contact.ownerId, "call_me")
                // Requesting a sync after the enqueue sends the signal without waiting for the
                // next periodic sync.
                runtime.requestDeltaSync()
            }
        },
        modifier = Modifier.accessibleFocusRing().semantics { contentDescription = "Попросить перезвонить" }.testTag("signal_call_me"),
    ) {
        Icon(Icons.Outlined.Call, null, tint = colors.muted)
    }
}

/** Pending "call me" signals of the open conversation, with acknowledge or cancel. */
@Composable
private fun DesktopSignalStrip(runtime: DesktopQaRuntime, contact: QaContact) {
    // All incoming signals from this contact are listed, while outgoing ones are listed only until
    // they are acknowledged or canceled.
    val incoming = runtime.state.incomingSignals.filter { it.senderOwnerId == contact.ownerId }
    val outgoing = runtime.state.outgoingSignals.filter {
        it.recipientOwnerId == contact.ownerId && it.acknowledgedAt == null && it.canceledAt == null
    }
    incoming.forEach { signal ->
        SignalRow(signal, "${contact.label} просит перезвонить", "Перезвоню", "signal_acknowledge_${signal.id}") {
            // Acknowledging is queued like any other outgoing change and followed by a delta sync.
            runtime.submit { repository ->
                repository.enqueueSignalAcknowledge(signal.id)
                runtime.requestDeltaSync()
            }
        }
    }
    outgoing.forEach { signal ->
        SignalRow(signal, "Вы попросили ${contact.label} перезвонить", "Отменить", "signal_cancel_${signal.id}") {
            // Canceling follows the same queue-then-sync order as acknowledging.
            runtime.submit { repository ->
                repository.enqueueSignalCancel(signal.id)
                runtime.requestDeltaSync()
            }
        }
    }
}

@Composable
private fun SignalRow(signal: QaSignal, text: String, action: String, tag: String, onAction: () -> Unit) {
    val colors = LocalDesktopColors.current
    // Each row is tagged with its signal id; the action button gets the separate tag passed in by
    // the caller.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).testTag("signal_${signal.id}"),
        shape = RoundedCornerShape(12.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.warning),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Call, null, tint = colors.warning)
            // The weight lets the text fill the row and keeps the button at its end.
            Text(text, color = colors.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
            OutlinedButton(onClick = onAction, modifier = Modifier.accessibleFocusRing().testTag(tag)) { Text(action) }
        }
    }
}
