/*
 * Two tones for the system icon mark: dark or light.
 */
package com.talvira.desktop

enum class DesktopSystemIconTone { DarkMark, LightMark }
