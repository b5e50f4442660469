/*
 * Keeps the composer text as a local TextFieldValue tied to the conversation and seeded from the
 * caller's draft, with the caret at the end. Every text change goes through a snapshot flow to the
 * draft collector. Enter or the send button passes the current text to onSend, and the field is
 * cleared only when a reset effect sees resetCount change while the caller's draft is empty. Emoji
 * picks replace the current selection, and typing or dictation that goes past
 * DESKTOP_COMPOSER_LIMIT_UTF16 is cut at that limit.
 */
package com.talvira.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.talvira.desktop.core.integration.QaContact

/**
 * Message composer of one conversation. The text is limited to DESKTOP_COMPOSER_LIMIT_UTF16; each
 * change goes to [onDraftChange] through the draft collector; a send keeps the text until the
 * caller clears the draft after the committed send and bumps [resetCount]. [extraActions] is
 * where attachment and voice controls go.
 */
@Composable
internal fun DesktopComposer(
    contact: QaContact,
    draft: String,
    resetCount: Int,
    onDraftChange: (ownerId: String, text: String) -> Unit,
    onSend: (ownerId: String, text: String) -> Unit,
    extraActions: @Composable () -> Unit = {},
    append: DesktopComposerAppend? = null,
) {
    val colors = LocalDesktopColors.current
    // Keyed by owner id, so switching conversations re-seeds the field from that conversation's
    // draft. Later changes to draft for the same conversation do not replace the field. For
    // example, draft "hi" gives text "hi" with the caret at 2.
    var value by remember(contact.ownerId) { mutableStateOf(TextFieldValue(draft, TextRange(draft.length))) }
    var emojiOpen by remember { mutableStateOf(false) }
    // first() throws on an empty list, so desktopEmojiCategories must hold at least one category.
    var emojiCategory by remember { mutableStateOf(desktopEmojiCategories.first().title) }
    var emojiQuery by remember { mutableStateOf("") }
    // The long-running collector and the reset effect read the newest draft through this state
    // without restarting when draft changes.
    val latestDraft = rememberUpdatedState(draft)
    LaunchedEffect(contact.ownerId) {
        // snapshotFlow emits the current text and then only values that differ from the previous
        // one, so caret-only or selection-only changes are not collected. The collection restarts
        // for each conversation.
        snapshotFlow { value.text }.collect(DesktopConversationComposerDraftCollector(onDraftChange, contact, latestDraft))
    }
    LaunchedEffect(contact.ownerId, resetCount) {
        // Runs on every conversation switch and every resetCount bump. With resetCount 0 it never
        // clears, and it keeps the field when the caller's draft is not empty yet.
        if (resetCount > 0 && latestDraft.value.isEmpty()) value = TextFieldValue("")
    }
    // Dictated text is appended once to the field of its conversation.
    LaunchedEffect(contact.ownerId, append) {
        // Ends the effect when no append source is given or when take yields no text for this
        // owner id.
        val text = append?.take(contact.ownerId) ?: return@LaunchedEffect
        // The cap applies to the combined text, so when the field is close to the limit, only part
        // of the dictated text fits.
        val next = appendDictatedText(value.text, text).take(DESKTOP_COMPOSER_LIMIT_UTF16)
        value = TextFieldValue(next, TextRange(next.length))
    }
    // A contact without a public key can never send, whatever the text. This gates both the button
    // and the Enter key.
    val canSend = contact.publicKeyBase64 != null && value.text.isNotBlank()
    // Sends the text from the latest composition and leaves the field as it is. Clearing only
    // happens later through resetCount.
    val send = { if (canSend) onSend(contact.ownerId, value.text) }
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp).testTag("composer"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (emojiOpen) {
            // The panel sits above the input row. An emoji replaces the range from selection start
            // to selection end, and the caret moves to the position that insertDesktopEmoji
            // reports.
            DesktopEmojiPickerPanel(
                selectedCategory = emojiCategory,
                searchQuery = emojiQuery,
                onCategory = { emojiCategory = it },
                onSearchQuery = { emojiQuery = it },
                onEmoji = { glyph ->
                    val insertion = insertDesktopEmoji(value.text, value.selection.start, value.selection.end, glyph)
                    value = TextFieldValue(insertion.text, TextRange(insertion.caretUtf16))
                },
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(
                onClick = { emojiOpen = !emojiOpen },
                modifier = Modifier
                    .accessibleFocusRing()
                    .semantics { contentDescription = if (emojiOpen) "Скрыть эмодзи" else "Эмодзи" }
                    .testTag("composer_emoji"),
            ) {
                // The icon tint shows whether the panel is open: primary while open, muted while
                // closed.
                Icon(Icons.Outlined.EmojiEmotions, null, tint = if (emojiOpen) colors.primary else colors.muted)
            }
            // Caller-supplied controls sit between the emoji button and the text field.
            extraActions()
            OutlinedTextField(
                value = value,
                onValueChange = { next ->
                    value = if (next.text.length > DESKTOP_COMPOSER_LIMIT_UTF16) {
                        val text = next.text.take(DESKTOP_COMPOSER_LIMIT_UTF16)
                        next.copy(text = text, selection = TextRange(minOf(next.selection.end, text.length)))
                    } else {
                        next
                    }
                },
                placeholder = { Text("Сообщение") },
                maxLines = 6,
                modifier = Modifier
                    .weight(1f)
                    .onPreviewKeyEvent { event ->
                        // Enter sends; Shift+Enter starts a new line.
                        if (event.type == KeyEventType.KeyDown && event.key == Key.Enter && !event.isShiftPressed) {
                            // Returning true consumes the Enter key, so it never inserts a
                            // newline, even when canSend is false and nothing is sent.
                            send()
                            true
                        } else {
                            false
                        }
                    }
                    .testTag("composer_input"),
            )
            // The button is enabled under the same condition that send checks.
            Button(
                onClick = send,
                enabled = canSend,
                modifier = Modifier
                    .accessibleFocusRing()
                    .semantics { contentDescription = "Отправить" }
                    .testTag("composer_send"),
            ) {
                Icon(Icons.AutoMirrored.Rounded.Send, null)
            }
        }
    }
}
