/*
 * Plain-text clipboard port: readText may return null and may throw flavor or I/O errors.
 */
package com.talvira.desktop.core.integration

import java.awt.datatransfer.UnsupportedFlavorException
import java.io.IOException

interface TextClipboardAccess {
    @Throws(UnsupportedFlavorException::class, IOException::class)
    fun readText(): String?

    fun writeText(value: String)
}
