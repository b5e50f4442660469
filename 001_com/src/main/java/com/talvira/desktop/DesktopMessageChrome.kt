package com.talvira.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun EditIcon() {
    Icon(imageVector = Icons.Outlined.Edit, contentDescription = null)
}

/**
 * File-private, so it doesn't clash with the same-named lightbox icon; no tint, so it follows the
 * inherited content color.
 */
@Composable
private fun CloseIcon() {
    Icon(imageVector = Icons.Outlined.Close, contentDescription = null)
}
