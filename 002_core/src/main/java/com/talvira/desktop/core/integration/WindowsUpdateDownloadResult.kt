/*
 * Reports how a Windows update download ended: either completed with the downloaded file's path,
 * or cancelled with no result.
 */
package com.talvira.desktop.core.integration

import java.nio.file.Path

internal sealed interface WindowsUpdateDownloadResult {
    data class Completed(val path: Path) : WindowsUpdateDownloadResult
    data object Cancelled : WindowsUpdateDownloadResult
}
