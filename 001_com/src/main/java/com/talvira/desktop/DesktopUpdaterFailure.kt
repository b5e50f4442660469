/*
 * Names six kinds of updater failure that callers can report or branch on.
 */
package com.talvira.desktop

enum class DesktopUpdaterFailure {
    LocalStateRejected,
    ManifestUnavailable,
    ManifestRejected,
    DownloadFailed,
    ArtifactRejected,
    HandoffFailed,
}
