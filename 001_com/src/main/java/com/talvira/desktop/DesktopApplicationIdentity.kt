package com.talvira.desktop

import com.talvira.desktop.core.integration.DesktopSingleInstance
import com.sun.jna.Platform
import com.sun.jna.WString
import com.sun.jna.platform.win32.Shell32
import java.nio.file.Path

internal object DesktopApplicationIdentity {
    val current: DesktopPackageIdentity by lazy { DesktopPackageIdentity.load() }

    fun installForCurrentProcess(
        applicationRoot: Path = DesktopSingleInstance.defaultDataDirectory(),
    ) {
        // Loading the identity before the OS check means a load failure surfaces on every
        // platform, not only on Windows.
        val identity = current
        if (!System.getProperty("os.name").startsWith("Windows", ignoreCase = true)) return
        // Native libraries are extracted before any native Windows call is made.
        DesktopNativeLibraryExtraction.prepare(applicationRoot)
        check(Platform.isWindows()) { "Windows native integration is unavailable" }
        // Gives this process the packaged application's explicit AppUserModelID.
        val result = Shell32.INSTANCE.SetCurrentProcessExplicitAppUserModelID(
            WString(identity.applicationId),
        )
        // A negative HRESULT is printed as unsigned hex, so -1 appears as 0xFFFFFFFF rather than a
        // signed number.
        check(result.toInt().windowsHResultSucceeded()) {
            "Windows rejected the Desktop application identity " +
                "(HRESULT 0x${Integer.toUnsignedString(result.toInt(), 16).uppercase()})"
        }
    }
}

/**
 * An HRESULT is a 32-bit value; every non-negative two's-complement value
 * is a COM success code.
 */
internal fun Int.windowsHResultSucceeded(): Boolean = this >= 0
