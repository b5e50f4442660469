package com.talvira.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvira.desktop.core.integration.BoundDesktopDataRoot
import com.talvira.desktop.core.integration.QaChatState
import java.awt.Frame

/**
 * Joins the runtime to the user's attention: new incoming messages and signals after each applied
 * sync become notifications (tray notification, popup card, taskbar and tray attention) per the
 * notification settings, and pending signals beep. The settings are kept per channel in
 * notification-preferences.v1; Settings ▸ Notifications reads [notificationSettings] and saves
 * through [saveNotificationSettings].
 */
internal class DesktopAttentionWiring(
    private val runtime: DesktopQaRuntime,
    dataRoot: BoundDesktopDataRoot,
    pauseVoice: () -> Unit,
) : AutoCloseable {
    private val settingsFile = BoundNotificationPrivacyFile(dataRoot.paths.notificationPreferences, dataRoot.storageBinding)
    val tray = DesktopTrayController()
    val attention = WindowsDesktopAttention()

    /** The main window while it exists; notifications and attention target it. */
    @Volatile var window: Frame? = null

    /** Shows the main window and brings it forward (set by the application). */
    @Volatile var openWindow: () -> Unit = {}
    private val popup = SwingDesktopPopupNotification(onOpen = { openWindow() })
    val notifier: DesktopNotifier = DesktopAppNotifier({ window }, tray, popup, attention)

    var notificationSettingsError by mutableStateOf<String?>(null)
        private set
    val notificationSettings = mutableStateOf(
        try {
            settingsFile.load()
        } catch (error: NotificationPrivacyStorageException) {
            notificationSettingsError = "Не удалось прочитать настройки уведомлений; используются настройки по умолчанию."
            DesktopNotificationSettings()
        },
    )

    private val tracker = DesktopIncomingNotificationTracker(maxMessageIds = MaxTrackedIds, maxSignalIds = MaxTrackedIds)
    private val signals = DesktopSignalAttentionCoordinator(pauseVoice = pauseVoice)
    private var trackedOwnerId: String? = null

    init {
        runtime.addStateListener(::onChatState)
    }

    /** Keeps [changed] on disk first; the shown settings change only once that succeeded. */
    fun saveNotificationSettings(changed: DesktopNotificationSettings) {
        try {
            settingsFile.save(changed)
            notificationSettings.value = changed
            notificationSettingsError = null
        } catch (error: NotificationPrivacyStorageException) {
            notificationSettingsError = "Не удалось сохранить настройки уведомлений."
        }
    }

    // Called on the runtime worker after every applied sync.
    private fun onChatState(ownerId: String, state: QaChatState) {
        if (ownerId != trackedOwnerId) {
            // Another account signed in: its history is a new baseline, not news.
            tracker.clear()
            signals.stopAndClear()
            trackedOwnerId = ownerId
        }
        signals.reconcile(state.incomingSignals.map { it.id })
        val fresh = tracker.collect(ownerId, state)
        if (fresh.messages.isEmpty() && fresh.signals.isEmpty()) return
        val settings = notificationSettings.value
        fun label(senderOwnerId: String) =
            state.contacts.firstOrNull { it.ownerId == senderOwnerId }?.label ?: "Контакт"
        fresh.messages.forEach { message ->
            showIncomingMessageNotificationIfEligible(
                message = message,
                senderLabel = label(message.senderOwnerId),
                settings = settings,
                foreground = runtime.foreground,
                visibleConversationOwnerId = runtime.visibleConversationOwnerId,
                notifier = notifier,
            )
        }
        fresh.signals.forEach { signal ->
            DesktopNotificationPolicy.signal(settings, label(signal.senderOwnerId), signal.type)?.let(notifier::show)
        }
    }

    override fun close() {
        signals.close()
        popup.close()
    }

    private companion object {
        const val MaxTrackedIds = 4_096
    }
}

/** Points notifications at [window] and clears attention once the user is back in it. */
@Composable
internal fun DesktopAttentionWindowEffect(wiring: DesktopAttentionWiring, window: Frame) {
    DisposableEffect(window) {
        wiring.window = window
        val clearing = installDesktopAttentionClearing(window, wiring.attention) { wiring.tray.clearAttention() }
        onDispose {
            clearing.close()
            wiring.window = null
        }
    }
}

/**
 * The contact pane with the contacts' map below it: a "Карта" toggle opens a small map of the
 * locations the contacts share (tiles from the server set by talvira.mapTiles.baseUrl).
 */
@Composable
internal fun DesktopContactPaneWithMap(runtime: DesktopQaRuntime, contactPane: @Composable () -> Unit) {
    val colors = LocalDesktopColors.current
    var mapOpen by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) { contactPane() }
        if (runtime.ownerId == null) return@Column
        OutlinedButton(
            onClick = { mapOpen = !mapOpen },
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp).height(40.dp).accessibleFocusRing().testTag("contact_map_toggle"),
        ) {
            val count = runtime.state.locations.size
            Text(if (mapOpen) "Скрыть карту" else "Карта" + if (count > 0) " ($count)" else "", color = colors.text, fontSize = 13.sp)
        }
        if (mapOpen) {
            DesktopContactMap(
                runtime.state.locations,
                Modifier.fillMaxWidth().height(260.dp).padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
            )
        }
    }
}
