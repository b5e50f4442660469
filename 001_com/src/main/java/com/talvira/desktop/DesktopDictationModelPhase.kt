/*
 * Lifecycle phase of one language's dictation model download and install.
 */
package com.talvira.desktop

enum class DesktopDictationModelPhase { Idle, Downloading, Installing, Failed }
