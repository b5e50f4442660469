/*
 * Maps an accessibility policy and a theme mode to one of four fixed color palettes. Composition
 * locals carry the policy, the theme mode, the message text scale and the resolved colors down the
 * UI tree. When no provider is present, the locals fall back to the default policy, the Light mode
 * and the minimum text scale. Each palette function builds a new DesktopColors on every call.
 */
package com.talvira.desktop

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * themeMode defaults to Light when no mode is given.
 */
internal fun colorsFor(
    policy: DesktopAccessibilityPolicy,
    themeMode: DesktopThemeMode = DesktopThemeMode.Light,
): DesktopColors {
    // High contrast takes precedence over every theme mode. Any mode other than Light or Warm gets
    // the dark palette.
    return when {
        policy.highContrast -> highContrastColors()
        themeMode == DesktopThemeMode.Light -> lightColors()
        themeMode == DesktopThemeMode.Warm -> warmColors()
        else -> darkColors()
    }
}

/**
 * Colors are ARGB. surface has alpha 0xF2, making it the only slightly translucent entry in this
 * palette, while every other entry is opaque. This palette also serves every theme mode without
 * its own branch.
 */
private fun darkColors(): DesktopColors = DesktopColors(
    background = Color(0xFF08131F),
    header = Color(0xFF0B1724),
    surface = Color(0xF2101E2B),
    primary = Color(0xFF6679C2),
    onPrimary = Color(0xFF07121E),
    success = Color(0xFF38D99A),
    presenceOnline = Color(0xFF38D99A),
    presenceInApp = Color(0xFF9AABF5),
    text = Color(0xFFF6F8FC),
    muted = Color(0xFFAAB7C4),
    line = Color(0xFF34485A),
    warning = Color(0xFFFFC857),
    danger = Color(0xFFFF7B72),
    incomingBubble = Color(0xFF1F3040),
    focus = Color(0xFF9AABF5),
    voicePlayerSurface = Color(0xFF07121E),
    voicePlayerText = Color(0xFFF8FAFF),
    voicePlayerAccent = Color(0xFF7F95ED),
    voicePlayerTrack = Color(0xFF71839A),
)

/**
 * Warm keeps light backgrounds with dark text like Light, but on beige tones. onPrimary is white,
 * and the primary accent is shared with Light.
 */
private fun warmColors(): DesktopColors = DesktopColors(
    background = Color(0xFFF1E7D3),
    header = Color(0xFFE9DCC4),
    surface = Color(0xFFFAF1E2),
    primary = Color(0xFF5D70BE),
    onPrimary = Color.White,
    success = Color(0xFF16745A),
    presenceOnline = Color(0xFF076A4B),
    presenceInApp = Color(0xFF4657A6),
    text = Color(0xFF302A22),
    muted = Color(0xFF5A5146),
    line = Color(0xFFCDBD9F),
    warning = Color(0xFF9A5808),
    danger = Color(0xFFA63C32),
    incomingBubble = Color(0xFFE6D7BD),
    focus = Color(0xFF5167BC),
    voicePlayerSurface = Color(0xFFFFF7EA),
    voicePlayerText = Color(0xFF302A22),
    voicePlayerAccent = Color(0xFF5D70BE),
    voicePlayerTrack = Color(0xFF837666),
)

/**
 * Light is the default palette for colorsFor and for the theme-mode local. header and
 * voicePlayerSurface are pure white.
 */
private fun lightColors(): DesktopColors = DesktopColors(
    background = Color(0xFFF5F7FB),
    header = Color.White,
    surface = Color(0xFFFBFCFF),
    primary = Color(0xFF5D70BE),
    onPrimary = Color.White,
    success = Color(0xFF0A9568),
    presenceOnline = Color(0xFF076A4B),
    presenceInApp = Color(0xFF4657A6),
    text = Color(0xFF182231),
    muted = Color(0xFF536174),
    line = Color(0xFFCCD4E1),
    warning = Color(0xFF9C5B00),
    danger = Color(0xFFB42318),
    incomingBubble = Color(0xFFEAF0F5),
    focus = Color(0xFF5167BC),
    voicePlayerSurface = Color.White,
    voicePlayerText = Color(0xFF182231),
    voicePlayerAccent = Color(0xFF5D70BE),
    voicePlayerTrack = Color(0xFF778395),
)

/**
 * Text, muted text and lines are all pure white, and primary, warning, focus and in-app presence
 * share the same yellow, so distinctions rely on more than hue.
 */
private fun highContrastColors(): DesktopColors = DesktopColors(
    background = Color.Black,
    header = Color.Black,
    surface = Color(0xFF101010),
    primary = Color(0xFFFFFF00),
    onPrimary = Color.Black,
    success = Color(0xFF00FF90),
    presenceOnline = Color(0xFF00FF90),
    presenceInApp = Color(0xFFFFFF00),
    text = Color.White,
    muted = Color.White,
    line = Color.White,
    warning = Color(0xFFFFFF00),
    danger = Color(0xFFFF8080),
    incomingBubble = Color.Black,
    focus = Color(0xFFFFFF00),
    voicePlayerSurface = Color.Black,
    voicePlayerText = Color.White,
    voicePlayerAccent = Color(0xFFFFFF00),
    voicePlayerTrack = Color.White,
)

/**
 * A static local does not track its readers, so changing a provided value recomposes the whole
 * subtree under the provider.
 */
internal val LocalDesktopAccessibilityPolicy: ProvidableCompositionLocal<DesktopAccessibilityPolicy> = staticCompositionLocalOf {
    // This fallback applies when no provider supplies a policy.
    DesktopAccessibilityPolicy.Default
}

val LocalDesktopThemeMode: ProvidableCompositionLocal<DesktopThemeMode> = staticCompositionLocalOf {
    // This matches the default mode of colorsFor, so the fallback colors and the fallback mode
    // agree.
    DesktopThemeMode.Light
}

val LocalDesktopMessageTextScale: ProvidableCompositionLocal<DesktopMessageTextScale> = staticCompositionLocalOf {
    // Without a provider, message text uses the minimum scale.
    DesktopMessageTextScale.Minimum
}

/**
 * The fallback is built from the default policy with the Light theme default. It is what readers
 * see when nothing provides colors.
 */
internal val LocalDesktopColors: ProvidableCompositionLocal<DesktopColors> = staticCompositionLocalOf {
    // Because no mode is passed, this yields the Light palette unless the default policy asks for
    // high contrast.
    colorsFor(DesktopAccessibilityPolicy.Default)
}
