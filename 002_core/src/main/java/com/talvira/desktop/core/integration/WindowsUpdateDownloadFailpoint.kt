package com.talvira.desktop.core.integration

/**
 * Points around the completion move and after each partial commit.
 */
internal enum class WindowsUpdateDownloadFailpoint {
    BeforeCompleteMove,
    AfterCompleteMove,
    AfterPartialCommit,
}
