/*
 * Draws a full-width banner saying that an update with the given version has been downloaded, and
 * offers to restart now or later. It reads the palette from LocalDesktopColors and nests a
 * bordered Surface inside a padded Box. Inside is one row: a badge, a text column and three
 * actions. The composable keeps no state and shows whatever it is given. The restart button calls
 * onRestart, and both the postpone button and the close icon call onLater, so the caller must
 * remove the banner from composition itself.
 */
package com.talvira.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The version text goes into the title exactly as passed, with no formatting or checks.
 */
@Composable
fun DesktopUpdateReadyBanner(
    version: String,
    onRestart: () -> Unit,
    onLater: () -> Unit
) {
    val colors = LocalDesktopColors.current
    // Both buttons share one shape object, so each focus ring traces the same 14dp corners as its
    // button.
    val primaryActionShape = RoundedCornerShape(14.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("update_ready_banner"),
            shape = RoundedCornerShape(16.dp),
            color = colors.header,
            border = BorderStroke(1.dp, colors.primary.copy(alpha = 0.42f))
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = colors.primary,
                    contentColor = colors.onPrimary
                ) {
                    Text("▶", fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 13.dp, vertical = 11.dp))
                }
                // weight(1f) makes the text column take all the width left over, which pushes the
                // buttons to the right end. Without it, the buttons would sit right after the
                // text.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        "Обновление $version загружено",
                        modifier = Modifier.testTag("update_ready_title"),
                        color = colors.text,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        "Перезапустите Blooming K, чтобы установить обновление",
                        color = colors.muted,
                        fontSize = 14.sp
                    )
                }
                Button(
                    onClick = onRestart,
                    modifier = Modifier
                        .accessibleFocusRing(shape = primaryActionShape)
                        .testTag("update_ready_restart"),
                    shape = primaryActionShape
                ) { Text("Перезапустить") }
                OutlinedButton(
                    onClick = onLater,
                    modifier = Modifier
                        .accessibleFocusRing(shape = primaryActionShape)
                        .testTag("update_ready_later"),
                    shape = primaryActionShape
                ) { Text("Позже") }
                // Arrangement.spacedBy also adds 14dp on each side of this spacer. The gap between
                // the postpone button and the close icon is therefore 14 + 2 + 14 = 30dp, not
                // 14dp.
                Spacer(Modifier.width(2.dp))
                // Closing calls the same onLater as the postpone button, so the caller cannot tell
                // a dismissal from a postponement.
                IconButton(
                    onClick = onLater,
                    modifier = Modifier
                        .accessibleFocusRing(shape = RoundedCornerShape(12.dp))
                        .semantics { contentDescription = "Скрыть напоминание об обновлении" }
                        .testTag("update_ready_close")
                ) {
                    // The contentDescription here is null because the IconButton's semantics
                    // already give the label. This keeps screen readers from announcing it twice.
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = null,
                        tint = colors.muted
                    )
                }
            }
        }
    }
}
