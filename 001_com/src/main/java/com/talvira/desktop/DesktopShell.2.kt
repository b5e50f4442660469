package com.talvira.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Header composables: the version label, the connection status header and the status text helper.
@Composable
private fun HeaderVersionLabel(
    version: String,
    colors: DesktopColors
) {
    Text(
        text = "Версия $version",
        modifier = Modifier.testTag("app_version"),
        color = colors.muted,
        fontSize = 13.sp
    )
}

@Composable
private fun HeaderStatus(
    status: String,
    connection: DesktopConnectionState,
    modifier: Modifier = Modifier
) {
    val colors = LocalDesktopColors.current
    // There is no else branch, so any new connection phase must get a color here before this
    // compiles.
    val stateColor = when (connection.phase) {
        DesktopConnectionPhase.Connected -> colors.presenceOnline
        DesktopConnectionPhase.Reconnecting,
        DesktopConnectionPhase.Connecting -> colors.warning
        DesktopConnectionPhase.Offline,
        DesktopConnectionPhase.InvalidCredential -> colors.danger
        DesktopConnectionPhase.SignedOut -> colors.muted
    }
    // The title is exposed as the state description, so the status is announced without reading
    // the dot's color.
    Column(
        modifier = modifier
            .semantics(mergeDescendants = false) { stateDescription = connection.title }
            .testTag("connection_state"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Empty content draws a plain 10dp dot in the phase color.
            Surface(
                modifier = Modifier.width(10.dp).height(10.dp),
                shape = CircleShape,
                color = stateColor,
                content = {}
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = connection.title,
                color = stateColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        when {
            // Queued work wins over the phase detail: the when takes only the first matching
            // branch, so while anything is queued the status detail stays hidden, even when
            // offline.
            connection.queuedWork > 0 -> Text(
                text = "В очереди: ${connection.queuedWork} · ещё не доставлено",
                modifier = Modifier.testTag("queued_work"),
                color = colors.warning,
                fontSize = 12.sp
            )

            // Connected with an empty queue shows no second line at all. A null detail also shows
            // nothing.
            connection.phase != DesktopConnectionPhase.Connected -> {
                humanReadableHeaderStatus(status)?.let { detail ->
                    Text(
                        text = detail,
                        color = colors.muted,
                        fontSize = 13.sp,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * A null result means no detail line is drawn.
 */
fun humanReadableHeaderStatus(status: String): String? {
    return userVisibleDesktopStatusDetail(status)
}
