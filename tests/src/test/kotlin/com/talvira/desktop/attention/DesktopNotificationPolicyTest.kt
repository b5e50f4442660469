/*
 * Checks the desktop notification policy: the privacy mode decides whether a message notification
 * appears and what it shows, a switched-off category yields nothing, the test notification follows
 * the privacy mode, a message is not shown while its conversation is visible in front, and an
 * outdated attention token cannot clear a newer attention.
 */
package com.talvira.desktop.attention

import com.talvira.desktop.DesktopAttentionEpoch
import com.talvira.desktop.DesktopNotification
import com.talvira.desktop.DesktopNotificationPolicy
import com.talvira.desktop.DesktopNotificationSettings
import com.talvira.desktop.DesktopNotifier
import com.talvira.desktop.NotificationPrivacy
import com.talvira.desktop.core.integration.QaConversationEntry
import com.talvira.desktop.showIncomingMessageNotificationIfEligible
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DesktopNotificationPolicyTest {
    /**
     * 500 characters, longer than the 180-character preview the decrypted-preview case expects, so
     * the test also shows the cut.
     */
    private val longText = "x".repeat(500)

    @Test
    fun `privacy mode decides what a message shows`() {
        fun message(privacy: NotificationPrivacy) =
            DesktopNotificationPolicy.message(DesktopNotificationSettings(privacy = privacy), "Анна", longText)
        // Disabled gives no notification; SenderOnly names the sender with a fixed body and none
        // of the text; DecryptedPreview shows the text cut to its first 180 characters.
        assertNull(message(NotificationPrivacy.Disabled))
        assertEquals(DesktopNotification("Анна", "Новое сообщение"), message(NotificationPrivacy.SenderOnly))
        assertEquals("x".repeat(180), message(NotificationPrivacy.DecryptedPreview)?.body)
    }

    @Test
    fun `a switched-off category yields nothing whatever the privacy mode`() {
        val preview = DesktopNotificationSettings(privacy = NotificationPrivacy.DecryptedPreview)
        assertNull(DesktopNotificationPolicy.message(preview.copy(messagesEnabled = false), "Анна", "текст"))
        assertNull(DesktopNotificationPolicy.signal(preview.copy(signalsEnabled = false), "Анна", "call_me"))
        assertNull(DesktopNotificationPolicy.update(preview.copy(updatesEnabled = false), "1.2.0", "итог"))
        // With the category flags left as they are by default, a signal does give a notification,
        // so the null results above come from the flags alone.
        assertNotNull(DesktopNotificationPolicy.signal(preview, "Анна", "call_me"))
        // The Disabled privacy mode also blocks update notifications, not only message ones.
        assertNull(DesktopNotificationPolicy.update(DesktopNotificationSettings(privacy = NotificationPrivacy.Disabled), "1.2.0", "итог"))
    }

    @Test
    fun `the test notification follows the privacy mode`() {
        // Even when nothing can be shown, the test result carries a non-blank status for the user.
        val disabled = DesktopNotificationPolicy.test(DesktopNotificationSettings(privacy = NotificationPrivacy.Disabled))
        assertNull(disabled.notification)
        assertTrue(disabled.status.isNotBlank())
        val senderOnly = DesktopNotificationPolicy.test(DesktopNotificationSettings(privacy = NotificationPrivacy.SenderOnly))
        assertEquals("Новое сообщение", senderOnly.notification?.body)
    }

    @Test
    fun `a message from the visible conversation is suppressed while the window is in front`() {
        // Records every notification the policy passes on, so the test can count them at the end.
        val shown = mutableListOf<DesktopNotification>()
        val notifier = object : DesktopNotifier {
            override fun show(notification: DesktopNotification) { shown += notification }
        }
        val message = QaConversationEntry("m1", "anna", "anna", "привет", "2026-01-01T00:00:00Z", pending = false)
        // Delivers the same message from anna with default settings, varying only whether the
        // window is in front and which conversation is visible.
        fun deliver(foreground: Boolean, visible: String?) = showIncomingMessageNotificationIfEligible(
            message, "Анна", DesktopNotificationSettings(), foreground, visible, notifier,
        )
        // Suppressed only when both hold: the window is in front and anna's conversation is the
        // visible one.
        assertFalse(deliver(foreground = true, visible = "anna"))
        assertTrue(deliver(foreground = false, visible = "anna"))
        assertTrue(deliver(foreground = true, visible = "boris"))
        // A message that already has a read time is not shown, even with the window in the
        // background.
        assertFalse(showIncomingMessageNotificationIfEligible(
            message.copy(readAt = "2026-01-01T00:00:01Z"), "Анна", DesktopNotificationSettings(), false, null, notifier,
        ))
        // Two notifications: the background case and the case where another conversation was
        // visible.
        assertEquals(2, shown.size)
    }

    @Test
    fun `a stale attention timeout does not clear a newer attention`() {
        // begin hands back a token for that attention; clear with an older token returns false and
        // leaves the newer attention in place.
        val epoch = DesktopAttentionEpoch()
        val first = epoch.begin()
        epoch.clear()
        epoch.begin()
        assertFalse(epoch.clear(first))
    }
}
