/*
 * Builds a DesktopAccessibilityPolicy from JVM system properties. When a property is absent or
 * unparsable, it falls back to AWT desktop properties and the default screen transform. Each
 * platform probe is wrapped in runCatching, so any failure yields the neutral value.
 */
package com.talvira.desktop

import java.awt.GraphicsEnvironment
import java.awt.Toolkit

internal object DesktopAccessibilityPolicyDetector {
    fun detect(): DesktopAccessibilityPolicy {
        val reducedMotion = booleanProperty("talvira.reducedMotion") ?: runCatching {
            Toolkit.getDefaultToolkit().getDesktopProperty("win.animation") == false
        }.getOrDefault(false)
        val highContrast = booleanProperty("talvira.highContrast") ?: runCatching {
            Toolkit.getDefaultToolkit().getDesktopProperty("win.highContrast.on") == true
        }.getOrDefault(false)
        // An explicit scale is clamped to 1.0..2.0 rather than rejected, because the policy
        // constructor throws outside that range.
        val logicalScale = System.getProperty("talvira.logicalScale")?.trim()?.toFloatOrNull()
            ?.coerceIn(DesktopAccessibilityPolicy.MIN_SCALE, DesktopAccessibilityPolicy.MAX_SCALE)
            ?: detectedScale()
        return DesktopAccessibilityPolicy(reducedMotion, highContrast, logicalScale)
    }

    private fun detectedScale(): Float = runCatching {
        if (GraphicsEnvironment.isHeadless()) {
            DesktopAccessibilityPolicy.MIN_SCALE
        } else {
            // scaleX is 1.5 at 150% display scaling, and a value of 2.5 would be clamped to 2.0.
            GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
                .defaultTransform.scaleX.toFloat()
                .coerceIn(DesktopAccessibilityPolicy.MIN_SCALE, DesktopAccessibilityPolicy.MAX_SCALE)
        }
    }.getOrDefault(DesktopAccessibilityPolicy.MIN_SCALE)

    /**
     * A missing or unrecognised value returns null, which lets the caller's platform probe decide.
     */
    private fun booleanProperty(name: String): Boolean? =
        when (System.getProperty(name)?.trim()?.lowercase()) {
            "1", "true", "yes", "on" -> true
            "0", "false", "no", "off" -> false
            else -> null
        }
}
