/*
 * Decides which DesktopNotification, if any, an event produces, with null meaning nothing is
 * shown. Each overload that takes settings checks its category switch first and then passes to the
 * matching privacy-mode overload. Disabled gives null, SenderOnly hides the message text, and
 * DecryptedPreview shows it. Update cards apply the same modes inline.
 */
package com.talvira.desktop

internal object DesktopNotificationPolicy {
    /**
     * Builds a fixed sample card for each privacy mode and ignores the category switches, so a
     * test still shows a preview when messages are off.
     */
    fun test(settings: DesktopNotificationSettings): DesktopNotificationTestPlan = when (settings.privacy) {
        NotificationPrivacy.Disabled -> DesktopNotificationTestPlan(
            notification = null,
            status = "Проверка: уведомления отключены — карточка не показывается.",
        )
        NotificationPrivacy.SenderOnly -> DesktopNotificationTestPlan(
            notification = DesktopNotification(
                title = "Тестовый контакт",
                body = "Новое сообщение",
            ),
            status = "Проверка: отправитель показан, текст сообщения скрыт.",
        )
        NotificationPrivacy.DecryptedPreview -> DesktopNotificationTestPlan(
            notification = DesktopNotification(
                title = "Тестовый контакт",
                body = "Тестовое сообщение: текст уведомления отображается.",
            ),
            status = "Проверка: отправитель и тестовый текст сообщения показаны.",
        )
    }

    fun message(
        settings: DesktopNotificationSettings,
        sender: String,
        decryptedText: String,
    ): DesktopNotification? = if (settings.messagesEnabled) {
        message(settings.privacy, sender, decryptedText)
    } else {
        null
    }

    fun message(
        mode: NotificationPrivacy,
        sender: String,
        decryptedText: String,
    ): DesktopNotification? = when (mode) {
        NotificationPrivacy.Disabled -> null
        NotificationPrivacy.SenderOnly -> DesktopNotification(sender, "Новое сообщение")
        // Text is cut to its first 180 characters, so a 500-character message shows 180 and a
        // 40-character one shows whole.
        NotificationPrivacy.DecryptedPreview -> DesktopNotification(sender, decryptedText.take(180))
    }

    fun signal(
        settings: DesktopNotificationSettings,
        sender: String,
        type: String,
    ): DesktopNotification? = if (settings.signalsEnabled) {
        signal(settings.privacy, sender, type)
    } else {
        null
    }

    fun signal(
        mode: NotificationPrivacy,
        sender: String,
        type: String,
    ): DesktopNotification? = if (mode == NotificationPrivacy.Disabled) {
        null
    } else {
        // Every mode except Disabled gives the same card, which names the sender but not the
        // signal type.
        DesktopNotification("Сигнал", "$sender отправил вам сигнал")
    }

    fun update(
        settings: DesktopNotificationSettings,
        version: String,
        summary: String,
    ): DesktopNotification? {
        // This needs both the update switch and a mode other than Disabled; SenderOnly gets the
        // generic body below.
        if (!settings.updatesEnabled || settings.privacy == NotificationPrivacy.Disabled) return null
        val body = if (settings.privacy == NotificationPrivacy.DecryptedPreview) {
            summary.take(180)
        } else {
            "Доступно обновление"
        }
        // The version is appended to the fixed title, so the title names the release.
        return DesktopNotification("Blooming K $version", body)
    }
}
