/*
 * Drives the system tray icon. A controller holds the tray state and two observable values, an
 * attention counter and an active flag, and the composable reads them to blink the icon. The
 * composable also polls the system icon tone in the background and rebuilds the mark when the tone
 * changes. It pairs the mark with a same-sized empty painter that is shown on hidden blink frames.
 * Notifications go straight through the shared TrayState.
 */
package com.talvira.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.TrayState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

/** Tray notification and tray blink state shared by the notifier and the tray icon. */
internal class DesktopTrayController {
    /**
     * Passed to Tray as its state, so notify reaches the icon that DesktopTray shows.
     */
    val trayState = TrayState()

    /** Bumped on each request, so a new request restarts the blink. */
    var attentionRequest by mutableStateOf(0L)
        private set
    var attentionActive by mutableStateOf(false)
        private set

    fun notify(notification: DesktopNotification) {
        trayState.sendNotification(Notification(notification.title, notification.body, Notification.Type.Info))
    }

    fun requestAttention() {
        // Incrementing changes the effect key even when attention is already active; for example,
        // a second request during frame 3 restarts the blink at frame 0.
        attentionRequest += 1
        attentionActive = true
    }

    fun clearAttention() {
        // Flipping the flag re-keys the blink effect, which sets the frame back to null and shows
        // the steady mark.
        attentionActive = false
    }
}

/**
 * Tray icon with the theme-aware Blooming K mark; during attention it alternates with an empty
 * frame every DESKTOP_TRAY_ATTENTION_INTERVAL_MILLIS for DESKTOP_TRAY_ATTENTION_FRAME_COUNT frames.
 */
@Composable
internal fun ApplicationScope.DesktopTray(
    controller: DesktopTrayController,
    onOpen: () -> Unit,
    onExit: () -> Unit,
) {
    var tone by remember { mutableStateOf(detectDesktopSystemIconTone()) }
    // Runs for as long as the tray is composed. unchangedSamples counts consecutive equal readings
    // and resets to 0 on a change, and the poll delay is derived from that count.
    LaunchedEffect(Unit) {
        var unchangedSamples = 0
        while (true) {
            delay(desktopSystemIconTonePollDelayMillis(unchangedSamples))
            // Tone detection runs on the IO dispatcher, so the composition thread does not wait on
            // it.
            val next = withContext(Dispatchers.IO) { detectDesktopSystemIconTone() }
            if (next == tone) {
                unchangedSamples += 1
            } else {
                tone = next
                unchangedSamples = 0
            }
        }
    }
    val mark = remember(tone) {
        BitmapPainter(Image.makeFromEncoded(desktopTaskbarCanonicalBrandBytes(tone)).toComposeImageBitmap())
    }
    // Keyed on the mark, so a tone change gives an empty frame of the new mark's size.
    val empty = remember(mark) { EmptyTrayPainter(mark.intrinsicSize) }
    // null means no blink is in progress, and the mark is shown.
    var frame by remember { mutableStateOf<Int?>(null) }
    // Keyed on both values, so a new request cancels the running loop and starts over. Once the
    // loop ends, frame returns to null without clearing attentionActive.
    LaunchedEffect(controller.attentionRequest, controller.attentionActive) {
        if (!controller.attentionActive) {
            frame = null
            return@LaunchedEffect
        }
        for (next in 0 until DESKTOP_TRAY_ATTENTION_FRAME_COUNT) {
            frame = next
            delay(DESKTOP_TRAY_ATTENTION_INTERVAL_MILLIS)
        }
        frame = null
    }
    // The empty painter appears only when desktopTrayAttentionFrameVisible returns false for the
    // current frame; a null frame shows the mark.
    Tray(
        icon = if (frame?.let(::desktopTrayAttentionFrameVisible) == false) empty else mark,
        state = controller.trayState,
        tooltip = "Blooming K",
        onAction = onOpen,
        menu = {
            Item("Открыть Blooming K", onClick = onOpen)
            Item("Выход", onClick = onExit)
        },
    )
}
