package com.talvira.desktop

/** Desktop accessibility inputs: motion, contrast and display scale. */
internal data class DesktopAccessibilityPolicy(
    val reducedMotion: Boolean,
    val highContrast: Boolean,
    /** Logical display magnification. */
    val logicalScale: Float,
) {
    init {
        // Scale is limited to 1.0..2.0, so effectiveWidth never divides by zero. At 2.0, an
        // authored 400 dp width gives 200.
        require(logicalScale in MIN_SCALE..MAX_SCALE) {
            "Logical display scale is outside supported bounds"
        }
    }

    /** Converts an authored width into the width available at the current scale. */
    fun effectiveWidth(widthDp: Float): Float = widthDp / logicalScale

    companion object {
        const val MIN_SCALE: Float = 1.0f
        const val MAX_SCALE: Float = 2.0f

        val Default: DesktopAccessibilityPolicy = DesktopAccessibilityPolicy(
            reducedMotion = false,
            highContrast = false,
            logicalScale = MIN_SCALE,
        )
    }
}
