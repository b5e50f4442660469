package com.talvira.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun NotificationPrivacy.label(): String = when (this) {
    NotificationPrivacy.Disabled -> "Не показывать уведомления"
    NotificationPrivacy.SenderOnly -> "Только отправитель"
    NotificationPrivacy.DecryptedPreview -> "Отправитель и текст сообщения"
}

private fun NotificationCategory.label(): String = when (this) {
    NotificationCategory.Messages -> "Сообщения"
    NotificationCategory.Signals -> "Сигналы"
    NotificationCategory.Updates -> "Обновления"
}

private fun DesktopNotificationSettings.with(category: NotificationCategory, enabled: Boolean) = when (category) {
    NotificationCategory.Messages -> copy(messagesEnabled = enabled)
    NotificationCategory.Signals -> copy(signalsEnabled = enabled)
    NotificationCategory.Updates -> copy(updatesEnabled = enabled)
}

/**
 * Settings ▸ Notifications: privacy mode, categories and a test notification that the notifier
 * shows after DESKTOP_NOTIFICATION_TEST_DELAY_MILLIS. The caller keeps the settings
 * (BoundNotificationPrivacyFile.save) in onChange and passes a save failure as persistenceError.
 */
@Composable
internal fun DesktopNotificationSettingsPanel(
    settings: DesktopNotificationSettings,
    persistenceError: String?,
    notifier: DesktopNotifier,
    onChange: (DesktopNotificationSettings) -> Unit,
) {
    val colors = LocalDesktopColors.current
    val scope = rememberCoroutineScope()
    var testStatus by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.testTag("notification_settings")) {
        Text("Конфиденциальность уведомлений", color = colors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        NotificationPrivacy.entries.forEach { mode ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .selectable(
                        selected = settings.privacy == mode,
                        role = Role.RadioButton,
                        onClick = { onChange(settings.copy(privacy = mode)) },
                    )
                    .accessibleFocusRing()
                    .testTag("notification_privacy_${mode.name}"),
            ) {
                RadioButton(selected = settings.privacy == mode, onClick = null)
                Text(mode.label(), color = colors.text)
            }
        }
        Text("Категории", color = colors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        NotificationCategory.entries.forEach { category ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .toggleable(
                        value = settings.enabled(category),
                        role = Role.Checkbox,
                        onValueChange = { onChange(settings.with(category, it)) },
                    )
                    .accessibleFocusRing()
                    .testTag("notification_category_${category.name}"),
            ) {
                Checkbox(checked = settings.enabled(category), onCheckedChange = null)
                Text(category.label(), color = colors.text)
            }
        }
        persistenceError?.let {
            Text(it, color = colors.danger, fontSize = 12.sp, modifier = Modifier.testTag("notification_settings_error"))
        }
        OutlinedButton(
            onClick = {
                val plan = DesktopNotificationPolicy.test(settings)
                testStatus = plan.status
                scope.launch {
                    delay(DESKTOP_NOTIFICATION_TEST_DELAY_MILLIS.toLong())
                    plan.notification?.let(notifier::show)
                }
            },
            modifier = Modifier.accessibleFocusRing().testTag("notification_test"),
        ) { Text("Проверить уведомление") }
        testStatus?.let {
            Text(it, color = colors.muted, fontSize = 12.sp, modifier = Modifier.testTag("notification_test_status"))
        }
    }
}
