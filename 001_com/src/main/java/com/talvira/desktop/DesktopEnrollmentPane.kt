/*
 * Builds the signed-out screens: a pane that creates an account from a nickname or restores one
 * from a nickname and recovery code, and a card that shows a newly issued recovery code. The pane
 * keeps its mode, nickname and code in remembered local state. It enables submit only from
 * availability, the caller's busy flag and the input, and passes the typed values to the caller's
 * callbacks, while busy and error come back in through state. The card owns a
 * SafeRecoveryClipboard while it is composed, posts each clipboard state onto the Swing event
 * thread into Compose state, and closes the clipboard when it leaves composition.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvira.desktop.core.integration.RecoveryClipboardState
import com.talvira.desktop.core.integration.SafeRecoveryClipboard
import javax.swing.SwingUtilities

/**
 * Turns each clipboard outcome into the status line under the card. The when has no else, so a
 * state added to RecoveryClipboardState stops compiling until it gets a message here.
 */
private fun RecoveryClipboardState.label(): String = when (this) {
    RecoveryClipboardState.Copied -> "Код скопирован. Буфер обмена очистится через минуту."
    RecoveryClipboardState.Cleared -> "Код удалён из буфера обмена."
    RecoveryClipboardState.PreservedUserValue -> "Буфер обмена уже содержит другой текст и не очищен."
    RecoveryClipboardState.Busy -> "Буфер обмена занят. Попробуйте ещё раз."
    RecoveryClipboardState.Unavailable -> "Буфер обмена недоступен. Перепишите код вручную."
    RecoveryClipboardState.Failed -> "Не удалось скопировать код."
}

/**
 * Signed-out pane: a new account from a nickname, or the restore of an existing one with its
 * nickname and 20-character recovery code.
 */
@Composable
internal fun DesktopEnrollmentPane(
    availability: DesktopEnrollmentAvailability,
    state: DesktopEnrollmentState,
    onRegister: (nickname: String) -> Unit,
    onRestore: (nickname: String, recoveryCode: String) -> Unit,
) {
    // Mode, nickname and code are separate remembered states. Switching to Создать and back keeps
    // a half-typed recovery code, which only stays hidden while in register mode.
    val colors = LocalDesktopColors.current
    var restoring by remember { mutableStateOf(false) }
    var nickname by remember { mutableStateOf("") }
    // Held as TextFieldValue rather than String so the change handler can move the caret after
    // regrouping.
    var recoveryCode by remember { mutableStateOf(TextFieldValue("")) }
    // Submit needs an enabled channel, no request in flight, a non-blank nickname and, only in
    // restore mode, a complete code. For example, restoring with nickname "ana" and a partly typed
    // code keeps the button disabled, while register mode ignores the code entirely.
    val ready = availability.enabled && !state.busy && nickname.isNotBlank() &&
        (!restoring || isCompleteRecoveryCode(recoveryCode.text))
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier.widthIn(max = 460.dp).testTag("enrollment_pane"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                if (restoring) "Восстановление аккаунта" else "Новый аккаунт",
                color = colors.text,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(availability.channelDescription, color = colors.muted, fontSize = 13.sp, modifier = Modifier.testTag("enrollment_channel"))
            // The reason is only shown; the button is disabled by availability.enabled in ready,
            // not by this text being present.
            availability.disabledReason?.let {
                Text(it, color = colors.warning, fontSize = 13.sp, modifier = Modifier.testTag("enrollment_disabled"))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Pressing the already selected mode just sets the same value again, so nothing
                // changes.
                EnrollmentModeButton("Создать", selected = !restoring, tag = "enrollment_mode_register") { restoring = false }
                EnrollmentModeButton("Восстановить", selected = restoring, tag = "enrollment_mode_restore") { restoring = true }
            }
            // The nickname is passed to the callbacks as typed, not trimmed, so blank checks
            // beyond isNotBlank are the callee's.
            OutlinedTextField(
                value = nickname,
                onValueChange = { nickname = it },
                label = { Text("Имя аккаунта") },
                singleLine = true,
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth().testTag("enrollment_nickname"),
            )
            if (restoring) {
                // Every edit goes through groupedRecoveryCodeInput. If grouping leaves the text
                // unchanged, the user's own caret and selection are kept; otherwise the caret
                // jumps to the end of the regrouped text.
                OutlinedTextField(
                    value = recoveryCode,
                    onValueChange = {
                        // Regrouping moves characters, so a regrouped code puts the caret at the end.
                        val grouped = groupedRecoveryCodeInput(it.text)
                        recoveryCode = if (grouped == it.text) it else TextFieldValue(grouped, TextRange(grouped.length))
                    },
                    label = { Text("Код восстановления") },
                    supportingText = { Text(recoveryCodeProgress(recoveryCode.text), modifier = Modifier.testTag("recovery_code_progress")) },
                    singleLine = true,
                    enabled = !state.busy,
                    textStyle = TextStyle(fontFamily = FontFamily.Monospace),
                    modifier = Modifier.fillMaxWidth().testTag("enrollment_recovery_code"),
                )
            }
            // The restore callback receives the code text exactly as shown, grouping separators
            // included.
            Button(
                onClick = { if (restoring) onRestore(nickname, recoveryCode.text) else onRegister(nickname) },
                enabled = ready,
                modifier = Modifier.accessibleFocusRing().testTag("enrollment_submit"),
            ) {
                Text(
                    when {
                        // Busy is checked first, so a request in flight shows the wait label in
                        // either mode.
                        state.busy -> "Подождите…"
                        restoring -> "Восстановить аккаунт"
                        else -> "Зарегистрироваться"
                    },
                )
            }
            // The error comes only from the caller's state and stays until the caller replaces or
            // clears it.
            state.error?.let {
                Text(it, color = colors.danger, fontSize = 13.sp, modifier = Modifier.testTag("enrollment_error"))
            }
        }
    }
}

@Composable
private fun EnrollmentModeButton(label: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    // The selected mode is a filled Button and the other is outlined; both carry the focus ring
    // and the given test tag.
    if (selected) {
        Button(onClick = onClick, modifier = Modifier.accessibleFocusRing().testTag(tag)) { Text(label) }
    } else {
        OutlinedButton(onClick = onClick, modifier = Modifier.accessibleFocusRing().testTag(tag)) { Text(label) }
    }
}

/**
 * Shown once after registering: the grouped recovery code, an explicit copy that the clipboard
 * clears again after 60 s, and a confirmation that hides it.
 */
@Composable
internal fun DesktopRecoveryCodeCard(
    recoveryCode: String,
    onDone: () -> Unit,
) {
    val colors = LocalDesktopColors.current
    // Null until the first copy, so no status line shows before the user presses Скопировать.
    var clipboardState by remember { mutableStateOf<RecoveryClipboardState?>(null) }
    // remember has no keys, so one clipboard lives for the whole card. The state callback goes
    // through invokeLater, so the Compose state write happens on the Swing event thread whatever
    // thread reports it.
    val clipboard = remember {
        SafeRecoveryClipboard(
            access = AwtTextClipboardAccess(),
            onState = { next -> SwingUtilities.invokeLater { clipboardState = next } },
        )
    }
    // Closing clears a code that is still on the clipboard.
    DisposableEffect(clipboard) { onDispose { clipboard.close() } }
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopCenter) {
        Surface(
            modifier = Modifier.widthIn(max = 520.dp).testTag("recovery_code_card"),
            shape = RoundedCornerShape(16.dp),
            color = colors.surface,
            border = BorderStroke(2.dp, colors.warning),
        ) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Код восстановления", color = colors.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "Сохраните этот код. Вместе с именем аккаунта он нужен, чтобы войти на другом устройстве. " +
                        "Показать его снова нельзя.",
                    color = colors.muted,
                    fontSize = 13.sp,
                )
                // The semantics label lets a screen reader announce the code with its title rather
                // than the bare characters.
                Text(
                    recoveryCode,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = colors.text,
                    modifier = Modifier
                        .semantics { contentDescription = "Код восстановления $recoveryCode" }
                        .testTag("recovery_code_value"),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The code reaches the clipboard only on this explicit press; the clipboard
                    // object handles the later clearing and state reports.
                    OutlinedButton(
                        onClick = { clipboard.copyExplicitly(recoveryCode) },
                        modifier = Modifier.accessibleFocusRing().testTag("recovery_code_copy"),
                    ) { Text("Скопировать") }
                    // Confirming calls onDone only; the clipboard is closed by the
                    // DisposableEffect once the caller removes the card.
                    Button(
                        onClick = onDone,
                        modifier = Modifier.accessibleFocusRing().testTag("recovery_code_done"),
                    ) { Text("Я сохранил код") }
                }
                // Shows the latest reported clipboard state; each new report replaces the previous
                // message.
                clipboardState?.let {
                    Text(it.label(), color = colors.muted, fontSize = 12.sp, modifier = Modifier.testTag("recovery_code_clipboard_state"))
                }
            }
        }
    }
}
