/*
 * Shows the runtime's contact and conversation panes and the conversation view itself.
 * DesktopRuntimeConversationPane picks one view in order: recovery code, enrollment, empty hint,
 * or conversation. It builds the conversation's messages from stored entries plus pending texts of
 * the selected peer, and it tells the runtime which conversation is visible.
 * DesktopConversationPane turns the messages, plus a typing item, into one list that it keeps
 * scrolled to the end. It requests read marks while in the foreground and holds per-conversation
 * UI state for the open actions panel and the message being edited. Edits, deletes, read marks and
 * error dismissal go back through callbacks, and the composer arrives as a slot.
 */
package com.talvira.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvira.desktop.core.integration.QaContact
import com.talvira.desktop.core.integration.QaConversationEntry
import com.talvira.desktop.core.integration.QaTypingPresentation
import java.nio.file.Path
import java.time.Instant

/**
 * One conversation: the messages with their meta rows, the typing tail, actions for an own
 * message (edit, delete) and the composer slot. Read receipts are requested while the window is
 * in the foreground and the peer has unread messages here. [messageExtras] renders extra content
 * of a message (attachments, voice).
 */
@Composable
internal fun DesktopConversationPane(
    contact: QaContact,
    ownOwnerId: String,
    messages: List<QaConversationEntry>,
    typing: QaTypingPresentation,
    foreground: Boolean,
    error: String?,
    onDismissError: () -> Unit,
    onMarkRead: () -> Unit,
    onEdit: (messageId: String, text: String) -> Unit,
    onDelete: (messageId: String) -> Unit,
    composer: @Composable () -> Unit,
    messageExtras: @Composable (QaConversationEntry) -> Unit = {},
) {
    val colors = LocalDesktopColors.current
    // Reduced motion turns animated tail scrolling into jumps and disables the typing-to-message
    // fade.
    val reducedMotion = LocalDesktopAccessibilityPolicy.current.reducedMotion
    // One clock is shared by the header presence text and every message meta row.
    val now = rememberDesktopPresenceNow()
    // The list state is not keyed by contact. The tail effect below scrolls again whenever the
    // contact changes.
    val listState = rememberLazyListState()
    // Holds the id of the own message whose actions are open, or null. Keying it by contact closes
    // the panel when the conversation changes.
    var actionsFor by remember(contact.ownerId) { mutableStateOf<String?>(null) }
    // Holds the message id and the edited text. Like the actions panel, it is dropped when the
    // conversation changes.
    var editing by remember(contact.ownerId) { mutableStateOf<Pair<String, String>?>(null) }
    // Starts as Immediate, so the first scroll in a conversation jumps and later ones animate.
    var scrollMode by remember(contact.ownerId) { mutableStateOf(ConversationTailScrollMode.Immediate) }
    // Messages come first and the typing item goes last. For example, 3 messages with the peer
    // typing give 4 items, whose last index is 3.
    val tail: List<TypingTailContent> = messages.map { TypingTailContent.Durable(it) } +
        if (contact.ownerId in typing.activeOwnerIds) listOf(TypingTailContent.Typing) else emptyList()
    // Only the peer's messages that decrypted with authentication and have no readAt count. A
    // message that failed decryption never triggers a read mark.
    val unread = messages.any { it.senderOwnerId == contact.ownerId && it.authenticatedDecryption && it.readAt == null }

    // Keyed on item count, so the effect fires when items are added or removed, or when the typing
    // item appears or disappears. An edited text with the same count does not scroll.
    LaunchedEffect(contact.ownerId, tail.size) {
        if (tail.isEmpty()) return@LaunchedEffect
        // The first run in a conversation jumps even when motion is allowed, because scrollMode
        // only becomes Animated after that run.
        if (scrollMode == ConversationTailScrollMode.Animated && !reducedMotion) {
            listState.animateScrollToItem(tail.lastIndex)
        } else {
            listState.scrollToItem(tail.lastIndex)
        }
        scrollMode = ConversationTailScrollMode.Animated
    }
    // Restarts when the message list changes, when foreground changes, or when the conversation
    // changes. It calls onMarkRead again on each restart for as long as unread messages remain.
    LaunchedEffect(contact.ownerId, messages, foreground) {
        if (foreground && unread) onMarkRead()
    }

    Column(Modifier.fillMaxSize().testTag("conversation_${contact.ownerId}")) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
            Text(contact.label, color = colors.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.testTag("conversation_title"))
            DesktopContactPresenceSummary(contact, now, tagPrefix = "conversation", singleLine = true)
        }
        // weight(1f) gives the list all the height left between the header and the error row and
        // composer.
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp).testTag("message_list"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Stable keys keep each bubble's remembered fade state attached to its message while
            // items shift.
            items(tail, key = { item -> if (item is TypingTailContent.Durable) item.message.id else "typing" }) { item ->
                when (item) {
                    is TypingTailContent.Durable -> Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        val message = item.message
                        val own = message.senderOwnerId == ownOwnerId
                        // Only own messages that are not pending toggle the actions panel.
                        // Clicking the same message again closes it, and clicking another own
                        // message moves the panel there. The fade is used only when the typing
                        // presentation maps this peer to this message id.
                        MessageItem(
                            message = message,
                            own = own,
                            now = now,
                            morphing = typing.morphingMessageIds[contact.ownerId] == message.id && !reducedMotion,
                            onClick = { if (own && !message.pending) actionsFor = if (actionsFor == message.id) null else message.id },
                            extras = { messageExtras(message) },
                        )
                        if (own && actionsFor == message.id) {
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                                // Voice messages cannot be edited. For media, the editor starts
                                // from the caption, and for other messages from the text. Both
                                // actions close the panel.
                                DesktopMessageActionsPanel(
                                    messageId = message.id,
                                    editEnabled = message.voiceMetadata == null,
                                    onEdit = {
                                        editing = message.id to (if (message.mediaId != null) message.mediaCaption else message.text)
                                        actionsFor = null
                                    },
                                    onDelete = {
                                        onDelete(message.id)
                                        actionsFor = null
                                    },
                                    onCancel = { actionsFor = null },
                                )
                            }
                        }
                        // Only the message being edited shows the editor. Typing is capped at the
                        // composer limit. Save passes the current id and text and closes the
                        // editor at once.
                        editing?.takeIf { it.first == message.id }?.let { (id, text) ->
                            MessageEditor(
                                messageId = id,
                                text = text,
                                onText = { editing = id to it.take(DESKTOP_COMPOSER_LIMIT_UTF16) },
                                onSave = {
                                    onEdit(id, text)
                                    editing = null
                                },
                                onCancel = { editing = null },
                            )
                        }
                    }
                    // The typing bubble always stays the last item because tail appends it after
                    // the messages.
                    TypingTailContent.Typing -> TypingBubble(contact.label)
                }
            }
        }
        // The error row sits between the list and the composer. Dismissing it only calls back, and
        // the row disappears once the caller clears error.
        error?.let {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(it, color = colors.danger, fontSize = 13.sp, modifier = Modifier.weight(1f).testTag("conversation_error"))
                OutlinedButton(onClick = onDismissError, modifier = Modifier.accessibleFocusRing().testTag("conversation_error_dismiss")) {
                    Text("Понятно")
                }
            }
        }
        // The composer is placed last, below the list and any error row.
        composer()
    }
}

@Composable
private fun MessageItem(
    message: QaConversationEntry,
    own: Boolean,
    now: Instant,
    morphing: Boolean,
    onClick: () -> Unit,
    extras: @Composable () -> Unit,
) {
    val colors = LocalDesktopColors.current
    // The factor scales the 15 sp base size, so a factor of 1.2 gives 18 sp.
    val scale = LocalDesktopMessageTextScale.current.factor
    // A message that replaces the sender's typing indicator fades in from it.
    val appearance = remember(message.id) { Animatable(if (morphing) 0.3f else 1f) }
    LaunchedEffect(message.id) { appearance.animateTo(1f, tween(700)) }
    // Own messages are aligned to the end and others to the start. Bubbles are at most 560 dp
    // wide.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (own) Alignment.CenterEnd else Alignment.CenterStart) {
        Surface(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .graphicsLayer { alpha = appearance.value }
                .accessibleFocusRing(RoundedCornerShape(16.dp))
                .clickable(enabled = own, onClickLabel = "Действия с сообщением", onClick = onClick)
                .testTag("message_${message.id}"),
            shape = RoundedCornerShape(16.dp),
            color = if (own) colors.primary else colors.incomingBubble,
            contentColor = if (own) colors.onPrimary else colors.text,
        ) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                // Text that failed authenticated decryption uses the danger colour for both sides.
                Text(
                    message.text,
                    fontSize = (15f * scale).sp,
                    color = if (message.authenticatedDecryption) {
                        if (own) colors.onPrimary else colors.text
                    } else {
                        colors.danger
                    },
                    modifier = Modifier.testTag("message_text_${message.id}"),
                )
                // Extras sit between the message text and the meta row.
                extras()
                DesktopMessageMetaRow(message, own, now)
            }
        }
    }
}

@Composable
private fun MessageEditor(
    messageId: String,
    text: String,
    onText: (String) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
) {
    val colors = LocalDesktopColors.current
    // The editor is controlled by its caller: it shows the given text and sends every change
    // through onText. Save stays disabled while the text is blank.
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("message_editor_$messageId"),
        shape = RoundedCornerShape(12.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.line),
    ) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = text,
                onValueChange = onText,
                label = { Text("Изменить сообщение") },
                maxLines = 6,
                modifier = Modifier.fillMaxWidth().testTag("message_editor_input_$messageId"),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = onSave,
                    enabled = text.isNotBlank(),
                    modifier = Modifier.accessibleFocusRing().testTag("message_editor_save_$messageId"),
                ) { Text("Сохранить") }
                OutlinedButton(
                    onClick = onCancel,
                    modifier = Modifier.accessibleFocusRing().testTag("message_editor_cancel_$messageId"),
                ) { Text("Отмена") }
            }
        }
    }
}

@Composable
private fun TypingBubble(label: String) {
    val colors = LocalDesktopColors.current
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
        // Screen readers hear the contact's name with the typing text, while sighted users see
        // only the generic label.
        Surface(
            modifier = Modifier
                .semantics { contentDescription = "$label печатает" }
                .testTag("typing_indicator"),
            shape = RoundedCornerShape(16.dp),
            color = colors.incomingBubble,
        ) {
            Text("печатает…", color = colors.muted, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp))
        }
    }
}

/** Contact pane of the runtime: the contact list when signed in, otherwise a short hint. */
@Composable
internal fun DesktopRuntimeContactPane(
    runtime: DesktopQaRuntime,
    cardBackgrounds: Map<String, Path> = emptyMap(),
) {
    val colors = LocalDesktopColors.current
    // Without a signed-in owner, the hint is shown and the list is never built.
    if (runtime.ownerId == null) {
        Text(
            "Войдите или создайте аккаунт, чтобы увидеть контакты.",
            color = colors.muted,
            fontSize = 13.sp,
            modifier = Modifier.padding(16.dp).testTag("contacts_signed_out"),
        )
        return
    }
    DesktopContactPane(
        contacts = runtime.state.contacts,
        avatarColorIds = runtime.appearance?.contacts.orEmpty().associate { it.ownerId to it.avatarColorId },
        selectedOwnerId = runtime.selectedOwnerId,
        onSelect = { runtime.selectedOwnerId = it },
        cardBackgrounds = cardBackgrounds,
    )
}

/**
 * Conversation pane of the runtime: the recovery code after registering, the signed-out pane, a
 * hint while no contact is selected, or the selected conversation with its composer.
 * [messageExtras] and [composerActions] take attachment and voice content.
 */
@Composable
internal fun DesktopRuntimeConversationPane(
    runtime: DesktopQaRuntime,
    messageExtras: @Composable (QaConversationEntry) -> Unit = {},
    composerActions: @Composable (QaContact) -> Unit = {},
    composerAppend: DesktopComposerAppend? = null,
) {
    val colors = LocalDesktopColors.current
    val recoveryCode = runtime.enrollment.recoveryCode
    val ownerId = runtime.ownerId
    // A selected id that is not among the contacts gives null, which shows the empty hint. The
    // conversation below receives this peer's stored messages followed by its pending texts, and
    // the draft and reset count default to empty and 0.
    val contact = runtime.state.contacts.firstOrNull { it.ownerId == runtime.selectedOwnerId }
    // The conversation counts as visible only while this pane shows it.
    DisposableEffect(contact?.ownerId, recoveryCode) {
        // Reports no visible conversation while the recovery code covers the pane. onDispose
        // clears the value before each rerun and when the pane leaves composition.
        runtime.setVisibleConversation(contact?.ownerId?.takeIf { recoveryCode == null })
        onDispose { runtime.setVisibleConversation(null) }
    }
    when {
        // The recovery code is checked first, so it is shown even when an owner id is already set.
        recoveryCode != null -> DesktopRecoveryCodeCard(recoveryCode, onDone = runtime::dismissRecoveryCode)
        ownerId == null -> DesktopEnrollmentPane(
            availability = runtime.enrollmentAvailability,
            state = runtime.enrollment,
            onRegister = runtime::register,
            onRestore = runtime::restore,
        )
        contact == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                "Выберите контакт, чтобы начать переписку.",
                color = colors.muted,
                modifier = Modifier.testTag("conversation_empty"),
            )
        }
        else -> DesktopConversationPane(
            contact = contact,
            ownOwnerId = ownerId,
            messages = runtime.state.messages.filter { it.peerOwnerId == contact.ownerId } +
                runtime.pendingTexts.filter { it.peerOwnerId == contact.ownerId },
            typing = runtime.typingPresentation,
            foreground = runtime.foreground,
            error = runtime.operationError,
            onDismissError = { runtime.operationError = null },
            onMarkRead = { runtime.markConversationRead(contact.ownerId) },
            onEdit = runtime::editMessage,
            onDelete = runtime::deleteMessage,
            composer = {
                DesktopComposer(
                    contact = contact,
                    draft = runtime.drafts[contact.ownerId].orEmpty(),
                    resetCount = runtime.draftResets[contact.ownerId] ?: 0,
                    onDraftChange = runtime::updateDraft,
                    onSend = runtime::sendText,
                    extraActions = { composerActions(contact) },
                    append = composerAppend,
                )
            },
            messageExtras = messageExtras,
        )
    }
}
