/*
 * Immutable state for desktop voice input and output: the audio devices and which one is chosen
 * for capture and playback, device tests, microphone level and sensitivity, an in-progress
 * recording, its resulting draft, its send progress and an error message. Because it is a data
 * class, updates are made by copying with changed fields.
 */
package com.talvira.desktop

/**
 * Every field has a default, so a no-argument instance is idle: one default device per kind, no
 * fallback, zero level, no recording owner, draft or error.
 */
internal data class DesktopVoiceIoState(
    val captureDevices: List<DesktopAudioDevice> = listOf(defaultDevice(DesktopAudioDeviceKind.Capture)),
    val playbackDevices: List<DesktopAudioDevice> = listOf(defaultDevice(DesktopAudioDeviceKind.Playback)),
    val selectedCaptureKey: String = "system-default",
    val selectedPlaybackKey: String = "system-default",
    val captureFallback: Boolean = false,
    val playbackFallback: Boolean = false,
    val inputTestPhase: DesktopAudioTestPhase = DesktopAudioTestPhase.Idle,
    val outputTestPhase: DesktopAudioTestPhase = DesktopAudioTestPhase.Idle,
    val inputLevel: Float = 0f,
    val microphoneSensitivity: DesktopMicrophoneSensitivity = DesktopMicrophoneSensitivity(),
    val recordingPhase: DesktopVoiceRecordingPhase = DesktopVoiceRecordingPhase.Idle,
    val recordingOwnerId: String? = null,
    val recordingDurationMillis: Long = 0L,
    val draft: DesktopVoiceDraft? = null,
    val sendPhase: DesktopVoiceSendPhase = DesktopVoiceSendPhase.Idle,
    val error: String? = null,
)
