/*
 * Names the four states an audio test can report.
 */
package com.talvira.desktop

enum class DesktopAudioTestPhase { Idle, Running, Succeeded, Failed }
