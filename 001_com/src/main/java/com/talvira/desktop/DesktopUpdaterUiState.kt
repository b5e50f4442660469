/*
 * Models each state a desktop updater can show, from disabled and idle through checking, offer,
 * deferral, download, verification and readiness, ending in a recorded handoff or a failure.
 * Because it is sealed, a when over it can cover every case without an else branch.
 */
package com.talvira.desktop

internal sealed interface DesktopUpdaterUiState {
    data object Disabled : DesktopUpdaterUiState
    data object Idle : DesktopUpdaterUiState
    data object UpToDate : DesktopUpdaterUiState
    data object Checking : DesktopUpdaterUiState
    data class Offered(val version: String, val byteLength: Long) : DesktopUpdaterUiState
    data class Deferred(val version: String, val byteLength: Long) : DesktopUpdaterUiState
    /**
     * bytesDownloaded tracks progress against byteLength, the total size that the other version
     * states carry too.
     */
    data class Downloading(val version: String, val bytesDownloaded: Long, val byteLength: Long) : DesktopUpdaterUiState
    data class Verifying(val version: String, val byteLength: Long) : DesktopUpdaterUiState
    data class Ready(val version: String, val byteLength: Long) : DesktopUpdaterUiState
    data class HandoffRecorded(val version: String) : DesktopUpdaterUiState
    /**
     * canRetryDownload is kept apart from the failure, so a retry is offered only where the flag
     * is set.
     */
    data class Failed(val failure: DesktopUpdaterFailure, val canRetryDownload: Boolean) : DesktopUpdaterUiState
}
