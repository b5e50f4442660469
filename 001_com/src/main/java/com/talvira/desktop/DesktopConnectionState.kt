/*
 * Holds the desktop connection status shown to the user and derives a title and a spoken
 * description from the phase, retry delay, queue count and detail. The detail goes through
 * userVisibleDesktopStatusDetail, so text that looks like a platform error is left out.
 */
package com.talvira.desktop

internal data class DesktopConnectionState(
    val phase: DesktopConnectionPhase = DesktopConnectionPhase.SignedOut,
    val retryDelaySeconds: Long? = null,
    val queuedWork: Int = 0,
    val detail: String? = null,
) {
    init {
        // Construction throws IllegalArgumentException for a delay outside 0..30 seconds or a
        // negative queue count; a null delay means no retry is scheduled.
        require(retryDelaySeconds == null || retryDelaySeconds in 0..30)
        require(queuedWork >= 0)
    }

    val retryEnabled: Boolean
        get() = phase == DesktopConnectionPhase.Reconnecting ||
            phase == DesktopConnectionPhase.Offline

    val title: String
        get() = when (phase) {
            DesktopConnectionPhase.SignedOut -> "Не подключено"
            DesktopConnectionPhase.Connecting -> "Подключение…"
            DesktopConnectionPhase.Connected -> "Подключено к серверу"
            DesktopConnectionPhase.Reconnecting -> "Переподключение…"
            DesktopConnectionPhase.Offline -> "Нет связи"
            DesktopConnectionPhase.InvalidCredential -> "Сессия устройства недействительна"
        }

    val accessibleDescription: String
        get() = buildString {
            append(title)
            // Parts are joined with ". ": Offline with delay 5, two queued items and detail "busy"
            // gives the title, then the retry delay, then the queue count, then "busy".
            retryDelaySeconds?.let { append(". Повтор через $it секунд") }
            if (queuedWork > 0) append(". В очереди: $queuedWork")
            userVisibleDesktopStatusDetail(detail)
                ?.let { append(". $it") }
        }
}

/**
 * Ошибки подключения на desktop иногда содержат технический текст от платформы.
 * Такой текст нельзя показывать пользователю как обычный статус подключения.
 */
fun userVisibleDesktopStatusDetail(value: String?): String? {
    // Null or blank input yields null; otherwise the trimmed text is returned unless it contains
    // "exception", "java." or "stacktrace" in any letter case.
    val detail = value?.trim() ?: return null
    if (detail.isEmpty()) return null
    val looksTechnical = detail.contains("exception", ignoreCase = true) ||
        detail.contains("java.", ignoreCase = true) ||
        detail.contains("stacktrace", ignoreCase = true)
    return detail.takeUnless { looksTechnical }
}
