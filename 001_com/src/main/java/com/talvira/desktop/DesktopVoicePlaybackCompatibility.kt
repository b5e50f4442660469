/*
 * Decides from an audio MIME type whether the desktop client can play a voice message and, when it
 * cannot, supplies a user-facing Russian explanation.
 */
package com.talvira.desktop

/**
 * Playable results carry no explanation; every unplayable result returned below sets one.
 */
internal data class DesktopVoicePlaybackCompatibility(
    val playable: Boolean,
    val explanation: String? = null,
)

/**
 * Null becomes an empty string and lands in the unsupported branch; " Audio/X-WAV " is trimmed and
 * lowercased to "audio/x-wav", which is playable.
 */
internal fun desktopVoicePlaybackCompatibility(mimeType: String?): DesktopVoicePlaybackCompatibility {
    /**
     * Matching is exact, so a type with parameters such as "audio/ogg; codecs=opus" falls through
     * to the generic unsupported message.
     */
    return when (mimeType?.trim()?.lowercase().orEmpty()) {
        "audio/wav", "audio/x-wav", "audio/vnd.wave", "audio/wave", "audio/ogg" ->
            DesktopVoicePlaybackCompatibility(playable = true)
        "audio/mp4", "audio/mp4a-latm", "audio/aac", "audio/m4a", "audio/x-aac", "audio/x-m4a" ->
            DesktopVoicePlaybackCompatibility(
                playable = false,
                explanation = "Это старое голосовое сообщение AAC/M4A. Воспроизведение в этой версии Windows-клиента пока не поддерживается. Сообщение сохранено: исходный аудиофайл можно сохранить вручную.",
            )
        else ->
            DesktopVoicePlaybackCompatibility(
                playable = false,
                explanation = "Формат этого голосового сообщения не поддерживается текущей версией Windows-клиента. Исходный аудиофайл можно сохранить вручную.",
            )
    }
}
