package com.talvira.desktop

/** A popup notification sink that can also dismiss its popups and be closed. */
internal interface CloseableDesktopPopupNotificationSink :
    DesktopPopupNotificationSink,
    AutoCloseable {
    /** Hides the popups shown by this sink. */
    fun dismiss()
}
