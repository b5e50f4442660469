/*
 * Picks a light or dark icon mark from the current user's Windows theme flags in the registry. It
 * also gives the delay between re-checks: short until the tone has stayed unchanged for a few
 * samples, then long.
 */
package com.talvira.desktop

import com.sun.jna.Platform
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

internal const val DESKTOP_ICON_TONE_FAST_POLL_MILLIS = 2_000L
internal const val DESKTOP_ICON_TONE_STABLE_POLL_MILLIS = 30_000L
internal const val DESKTOP_ICON_TONE_FAST_STABLE_SAMPLES = 3

private const val WINDOWS_PERSONALIZE_KEY =
    "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize"
private const val WINDOWS_SYSTEM_LIGHT_THEME_VALUE = "SystemUsesLightTheme"
private const val WINDOWS_APPS_LIGHT_THEME_VALUE = "AppsUseLightTheme"

/**
 * Samples 0 to 2 give 2,000 ms, and 3 or more unchanged samples give 30,000 ms.
 */
internal fun desktopSystemIconTonePollDelayMillis(
    unchangedSamples: Int,
): Long =
    if (unchangedSamples < DESKTOP_ICON_TONE_FAST_STABLE_SAMPLES) {
        DESKTOP_ICON_TONE_FAST_POLL_MILLIS
    } else {
        DESKTOP_ICON_TONE_STABLE_POLL_MILLIS
    }

internal fun desktopSystemIconTone(
    systemUsesLightTheme: Int?,
    appsUseLightTheme: Int?,
): DesktopSystemIconTone =
    if ((systemUsesLightTheme ?: appsUseLightTheme ?: 1) == 0) {
        DesktopSystemIconTone.LightMark
    } else {
        DesktopSystemIconTone.DarkMark
    }

internal fun detectDesktopSystemIconTone(): DesktopSystemIconTone {
    // Off Windows there is no registry to read, so this returns the dark mark.
    if (!Platform.isWindows()) {
        return DesktopSystemIconTone.DarkMark
    }
    return desktopSystemIconTone(
        systemUsesLightTheme =
            readDesktopSystemIconToneValue(WINDOWS_SYSTEM_LIGHT_THEME_VALUE),
        appsUseLightTheme =
            readDesktopSystemIconToneValue(WINDOWS_APPS_LIGHT_THEME_VALUE),
    )
}

private fun readDesktopSystemIconToneValue(name: String): Int? =
    runCatching {
        if (!Advapi32Util.registryValueExists(
                WinReg.HKEY_CURRENT_USER,
                WINDOWS_PERSONALIZE_KEY,
                name,
            )
        ) {
            null
        } else {
            Advapi32Util.registryGetIntValue(
                WinReg.HKEY_CURRENT_USER,
                WINDOWS_PERSONALIZE_KEY,
                name,
            )
        }
    }.getOrNull()
