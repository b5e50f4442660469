/*
 * Holds integer width and height of an image, without validation.
 */
package com.talvira.desktop

internal data class DesktopImageDimensions(val width: Int, val height: Int)
