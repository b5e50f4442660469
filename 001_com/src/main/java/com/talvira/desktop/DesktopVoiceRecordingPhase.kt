/*
 * Lists the four phases a desktop voice recording can be in.
 */
package com.talvira.desktop

internal enum class DesktopVoiceRecordingPhase {
    Idle,
    Recording,
    Finalized,
    Failed,
}
