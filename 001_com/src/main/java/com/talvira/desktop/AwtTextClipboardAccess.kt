package com.talvira.desktop

import com.talvira.desktop.core.integration.TextClipboardAccess
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection

/**
 * The system clipboard through AWT. Headless or busy clipboards throw, and SafeRecoveryClipboard
 * reports those as Unavailable or Busy; non-text content reads as null.
 */
internal class AwtTextClipboardAccess : TextClipboardAccess {
    override fun readText(): String? {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        if (!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) return null
        return clipboard.getData(DataFlavor.stringFlavor) as? String
    }

    override fun writeText(value: String) {
        val selection = StringSelection(value)
        Toolkit.getDefaultToolkit().systemClipboard.setContents(selection, selection)
    }
}
