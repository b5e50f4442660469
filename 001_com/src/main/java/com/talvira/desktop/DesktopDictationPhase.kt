package com.talvira.desktop

/**
 * Idle and Failed are the resting phases; Preparing, Listening and Processing make a session active.
 */
enum class DesktopDictationPhase { Idle, Preparing, Listening, Processing, Failed }
