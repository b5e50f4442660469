package com.talvira.desktop

import androidx.compose.ui.graphics.Color

/**
 * Internal constructor, so outside callers cannot build arbitrary field combinations;
 * receiptEyeVisualSpec builds the two that exist.
 */
data class ReceiptEyeVisualSpec internal constructor(
    val shape: ReceiptEyeShape,
    val color: Color,
    val upperLashCount: Int,
    val lowerLashCount: Int,
    val hasPupil: Boolean,
)
