/*
 * Phases of account deletion: idle, deletion in progress, or failed.
 */
package com.talvira.desktop

internal enum class DesktopAccountDeletionPhase { Idle, Deleting, Failed }
