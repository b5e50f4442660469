/*
 * Orders message text sizes from 100% to 132% in 8% steps. increase and decrease move one step and
 * stay put at either end.
 */
package com.talvira.desktop

enum class DesktopMessageTextScale(val factor: Float, val label: String) {
    Minimum(1f, "100%"),
    Medium(1.08f, "108%"),
    Large(1.16f, "116%"),
    ExtraLarge(1.24f, "124%"),
    Maximum(1.32f, "132%"),
    ;

    fun increase(): DesktopMessageTextScale = entries.getOrElse(ordinal + 1) { this }
    fun decrease(): DesktopMessageTextScale = entries.getOrElse(ordinal - 1) { this }
}
