package com.talvira.desktop

import androidx.compose.ui.graphics.Color

/**
 * Private constructor, so callers cannot build arbitrary field combinations directly.
 */
data class ReceiptEyeVisualSpec private constructor(
    val shape: ReceiptEyeShape,
    val color: Color,
    val upperLashCount: Int,
    val lowerLashCount: Int,
    val hasPupil: Boolean,
)
