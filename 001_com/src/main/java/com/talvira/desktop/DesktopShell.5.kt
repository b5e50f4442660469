package com.talvira.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import java.awt.Cursor
import kotlin.math.roundToInt

// Workspace splitter: a draggable, keyboard-operable divider whose value is clamped between a
// minimum and a maximum.
@Composable
fun WorkspaceSplitter(
    valueDp: Float,
    minimumDp: Float,
    maximumDp: Float,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: (Float) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val colors = LocalDesktopColors.current
    val density = LocalDensity.current.density
    // coerceIn throws if minimumDp is greater than maximumDp, so callers must keep minimum at or
    // below maximum.
    val boundedValue = valueDp.coerceIn(minimumDp, maximumDp)
    // Lets the drag-start callback read the value from the latest composition rather than the one
    // first captured.
    val latestBoundedValue = rememberUpdatedState(boundedValue)
    // Accumulates the width across drag deltas, so each delta builds on the last one even before
    // the caller's new valueDp arrives.
    val gestureValueDp = remember { mutableStateOf(boundedValue) }
    val dragState = rememberDraggableState { deltaPx ->
        val nextValue = (gestureValueDp.value + (deltaPx / density)).coerceIn(minimumDp, maximumDp)
        gestureValueDp.value = nextValue
        onValueChange(nextValue)
    }
    Box(
        modifier = modifier
            .width(18.dp)
            .fillMaxHeight()
            .pointerHoverIcon(PointerIcon(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)))
            .draggable(
                state = dragState,
                orientation = Orientation.Horizontal,
                startDragImmediately = true,
                onDragStarted = { gestureValueDp.value = latestBoundedValue.value },
                onDragStopped = { onValueChangeFinished(gestureValueDp.value) },
            )
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Keys other than left and right return false so they continue to other handlers.
                when (event.key) {
                    Key.DirectionLeft -> {
                        // Each arrow press moves 16 dp, e.g. 100 with a minimum of 90 becomes 90.
                        // Both callbacks fire because a key press has no separate end.
                        val nextValue = (boundedValue - 16f).coerceAtLeast(minimumDp)
                        onValueChange(nextValue)
                        onValueChangeFinished(nextValue)
                        true
                    }
                    Key.DirectionRight -> {
                        val nextValue = (boundedValue + 16f).coerceAtMost(maximumDp)
                        onValueChange(nextValue)
                        onValueChangeFinished(nextValue)
                        true
                    }
                    else -> false
                }
            }
            .focusable()
            .accessibleFocusRing(RoundedCornerShape(6.dp))
            .semantics {
                contentDescription = "Workspace splitter. Drag to resize or use arrow keys."
                role = Role.Button
                // Rounded for speech, e.g. 240.6 is read as "241 dp wide".
                stateDescription = "${boundedValue.roundToInt()} dp wide"
                // steps = 0 marks the range as continuous rather than discrete.
                progressBarRangeInfo = ProgressBarRangeInfo(boundedValue, minimumDp..maximumDp, steps = 0)
                setProgress {
                    // Values set by accessibility services are clamped to the same bounds as drags
                    // and keys.
                    val nextValue = it.coerceIn(minimumDp, maximumDp)
                    onValueChange(nextValue)
                    onValueChangeFinished(nextValue)
                    true
                }
            }
            .testTag("workspace_splitter"),
        contentAlignment = Alignment.Center,
    ) {
        // Thin guide line running the full height, inset 14 dp at the top and bottom.
        Box(
            modifier = Modifier
                .width(3.dp)
                .fillMaxHeight()
                .padding(vertical = 14.dp)
                .background(colors.line, RoundedCornerShape(2.dp)),
        )
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = colors.surface,
            contentColor = colors.primary,
            border = BorderStroke(2.dp, colors.primary),
            modifier = Modifier
                .width(34.dp)
                .height(78.dp)
                .testTag("workspace_splitter_handle"),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text("⋮", style = MaterialTheme.typography.titleLarge, color = colors.primary)
            }
        }
    }
}
