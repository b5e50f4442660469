package com.talvira.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
private fun CloseIcon() {
    // Fixed white regardless of theme; null description leaves the accessible label to the
    // enclosing control.
    Icon(imageVector = Icons.Outlined.Close, contentDescription = null, tint = Color.White)
}
