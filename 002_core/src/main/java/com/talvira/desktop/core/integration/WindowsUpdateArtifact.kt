/*
 * Internal data record of a Windows update download: URL, file name, size, SHA-256 and content
 * type.
 */
package com.talvira.desktop.core.integration

import java.net.URI

/**
 * The MSI fields default to empty strings and zero, so callers may leave them out.
 */
internal data class WindowsUpdateArtifact(
    val url: URI,
    val fileName: String,
    val byteLength: Long,
    val sha256: String,
    val contentType: String,
    val msiArchitecture: String = "",
    val msiProductCode: String = "",
    val msiProductVersion: String = "",
    val msiUpgradeCode: String = "",
    val msiRemoveExistingProductsSequence: Int = 0,
)
