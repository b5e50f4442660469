package com.talvira.desktop

interface DesktopTransitionSource {
    /**
     * The caller owns the returned handle and should close it when done.
     */
    fun start(listener: DesktopTransitionListener): AutoCloseable
}
