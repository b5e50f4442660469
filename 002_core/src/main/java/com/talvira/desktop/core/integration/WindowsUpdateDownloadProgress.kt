/*
 * A value pair of bytesDownloaded and byteLength, with data-class equality and copy.
 */
package com.talvira.desktop.core.integration

internal data class WindowsUpdateDownloadProgress(
    val bytesDownloaded: Long,
    val byteLength: Long,
)
