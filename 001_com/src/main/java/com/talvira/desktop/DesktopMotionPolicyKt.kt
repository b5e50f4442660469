@file:JvmName("DesktopMotionPolicyKt")

package com.talvira.desktop

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * themeMode defaults to Light when no mode is given.
 */
fun colorsFor(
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

private fun darkColors(): DesktopColors = DesktopColors(
    background = Color(0xFF08131F),
    surface = Color(0xFF0B1724),
    selectedSurface = Color(0xF2101E2B),
    selectedText = Color(0xFF6679C2),
    tabText = Color(0xFF07121E),
    panel = Color(0xFF38D99A),
    input = Color(0xFF38D99A),
    accent = Color(0xFF9AABF5),
    authorText = Color(0xFFF6F8FC),
    ownText = Color(0xFFAAB7C4),
    timestamp = Color(0xFF34485A),
    warning = Color(0xFFFFC857),
    error = Color(0xFFFF7B72),
    avatar = Color(0xFF1F3040),
    avatarText = Color(0xFF9AABF5),
    onAccent = Color(0xFF07121E),
    onPanel = Color(0xFFF8FAFF),
    onInput = Color(0xFF7F95ED),
    divider = Color(0xFF71839A),
)

private fun warmColors(): DesktopColors = DesktopColors(
    background = Color(0xFFF1E7D3),
    surface = Color(0xFFE9DCC4),
    selectedSurface = Color(0xFFFAF1E2),
    selectedText = Color(0xFF5D70BE),
    tabText = Color.White,
    panel = Color(0xFF16745A),
    input = Color(0xFF076A4B),
    accent = Color(0xFF4657A6),
    authorText = Color(0xFF302A22),
    ownText = Color(0xFF5A5146),
    timestamp = Color(0xFFCDBD9F),
    warning = Color(0xFF9A5808),
    error = Color(0xFFA63C32),
    avatar = Color(0xFFE6D7BD),
    avatarText = Color(0xFF5167BC),
    onAccent = Color(0xFFFFF7EA),
    onPanel = Color(0xFF302A22),
    onInput = Color(0xFF5D70BE),
    divider = Color(0xFF837666),
)

private fun lightColors(): DesktopColors = DesktopColors(
    background = Color(0xFFF5F7FB),
    surface = Color.White,
    selectedSurface = Color(0xFFFBFCFF),
    selectedText = Color(0xFF5D70BE),
    tabText = Color.White,
    panel = Color(0xFF0A9568),
    input = Color(0xFF076A4B),
    accent = Color(0xFF4657A6),
    authorText = Color(0xFF182231),
    ownText = Color(0xFF536174),
    timestamp = Color(0xFFCCD4E1),
    warning = Color(0xFF9C5B00),
    error = Color(0xFFB42318),
    avatar = Color(0xFFEAF0F5),
    avatarText = Color(0xFF5167BC),
    onAccent = Color.White,
    onPanel = Color(0xFF182231),
    onInput = Color(0xFF5D70BE),
    divider = Color(0xFF778395),
)

private fun highContrastColors(): DesktopColors = DesktopColors(
    background = Color.Black,
    surface = Color.Black,
    selectedSurface = Color(0xFF101010),
    selectedText = Color(0xFFFFFF00),
    tabText = Color.Black,
    panel = Color(0xFF00FF90),
    input = Color(0xFF00FF90),
    accent = Color(0xFFFFFF00),
    authorText = Color.White,
    ownText = Color.White,
    timestamp = Color.White,
    warning = Color(0xFFFFFF00),
    error = Color(0xFFFF8080),
    avatar = Color.Black,
    avatarText = Color(0xFFFFFF00),
    onAccent = Color.Black,
    onPanel = Color.White,
    onInput = Color(0xFFFFFF00),
    divider = Color.White,
)

/**
 * A static local does not track its readers, so changing a provided value recomposes the whole
 * subtree under the provider.
 */
val LocalDesktopAccessibilityPolicy: ProvidableCompositionLocal<DesktopAccessibilityPolicy> = staticCompositionLocalOf {
    DesktopAccessibilityPolicy.Default
}

val LocalDesktopThemeMode: ProvidableCompositionLocal<DesktopThemeMode> = staticCompositionLocalOf {
    DesktopThemeMode.Light
}

val LocalDesktopMessageTextScale: ProvidableCompositionLocal<DesktopMessageTextScale> = staticCompositionLocalOf {
    DesktopMessageTextScale.Minimum
}

/**
 * The fallback is built from the default policy with the Light theme default. It is what readers
 * see when nothing provides colors.
 */
val LocalDesktopColors: ProvidableCompositionLocal<DesktopColors> = staticCompositionLocalOf {
    colorsFor(DesktopAccessibilityPolicy.Default)
}
