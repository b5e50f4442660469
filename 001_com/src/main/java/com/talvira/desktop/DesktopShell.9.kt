package com.talvira.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun ThemeModeToggle(
    themeMode: DesktopThemeMode,
    onToggleTheme: (DesktopThemeMode) -> Unit,
) {
    Surface(
        color = Color.Transparent,
        contentColor = MaterialTheme.colors.onSurface,
        shape = RoundedCornerShape(999.dp),
        border = BorderStroke(1.dp, MaterialTheme.colors.primary.copy(alpha = 0.24f)),
        modifier = Modifier
            .size(width = 196.dp, height = 52.dp)
            .semantics {
                // The content description names the mode a click switches to, and the state
                // description names the current mode.
                when (themeMode) {
                    DesktopThemeMode.LIGHT -> {
                        contentDescription = "Нажмите, чтобы включить ночной режим"
                        stateDescription = "Включен светлый режим"
                    }
                    DesktopThemeMode.DARK -> {
                        contentDescription = "Нажмите, чтобы включить дневной режим"
                        stateDescription = "Включен ночной режим"
                    }
                }
            }
            .clickable {
                // A click always requests the opposite mode, and the caller applies it.
                onToggleTheme(
                    when (themeMode) {
                        DesktopThemeMode.LIGHT -> DesktopThemeMode.DARK
                        DesktopThemeMode.DARK -> DesktopThemeMode.LIGHT
                    },
                )
            },
    ) {
        val isDark = themeMode == DesktopThemeMode.DARK
        Box(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .align(if (isDark) Alignment.CenterStart else Alignment.CenterEnd)
                    .padding(start = 4.dp, end = 4.dp)
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(Cream, Gold))),
            )
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Equal weights split the 196 dp toggle into two 98 dp halves, one for each label.
                ToggleLabel(
                    modifier = Modifier.weight(1f),
                    active = !isDark,
                    text = "День",
                )
                ToggleLabel(
                    modifier = Modifier.weight(1f),
                    active = isDark,
                    text = "Ночь",
                )
            }
        }
    }
}

@Composable
private fun ToggleLabel(
    modifier: Modifier,
    active: Boolean,
    text: String,
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (active) MaterialTheme.colors.primary else MaterialTheme.colors.onSurface,
            style = MaterialTheme.typography.caption,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

@Composable
private fun WorkspaceSplitter(
    valueDp: Float,
    minimumDp: Float,
    maximumDp: Float,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: (Float) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Each drag step builds on this locally held position; valueDp is read only when this state is
    // first created.
    var gestureValueDp by remember { mutableStateOf(valueDp.coerceIn(minimumDp, maximumDp)) }

    // A NaN or infinite width draws no splitter at all.
    if (!valueDp.isFinite()) return

    val latestBoundedValue by rememberUpdatedState(gestureValueDp)
    val boundedValue = latestBoundedValue.coerceIn(minimumDp, maximumDp)
    val density = LocalDensity.current.density
    val splitterInteractionSource = remember { MutableInteractionSource() }

    Box(
        modifier = modifier
            .fillMaxHeight()
            .width(8.dp)
            .pointerHoverIcon(PointerIcon.Crosshair)
            .draggable(
                interactionSource = splitterInteractionSource,
                orientation = Orientation.Horizontal,
                state = rememberDraggableState { deltaPx ->
                    gestureValueDp = advanceSplitterDragDp(
                        currentDp = gestureValueDp,
                        deltaPx = deltaPx,
                        density = density,
                        minimumDp = minimumDp,
                        maximumDp = maximumDp,
                    )
                    // Every drag step reports the clamped width, while onValueChangeFinished is
                    // called only when the drag ends.
                    onValueChange(gestureValueDp)
                },
                onDragStopped = {
                    onValueChange(gestureValueDp)
                    onValueChangeFinished(gestureValueDp)
                },
            )
            .semantics {
                contentDescription = SplitterContentDescription
                // toInt truncates, so 287.9 dp is announced as 287.
                stateDescription = "Ширина ${boundedValue.toInt()}"
                // The range info lets assistive technology treat the splitter as an adjustable
                // control measured in dp.
                progressBarRangeInfo = ProgressBarRangeInfo(
                    current = boundedValue,
                    range = minimumDp..maximumDp,
                )
                // Accessibility services may request any value. It is clamped to the range,
                // reported as both a change and a finished change, and the request is always
                // accepted by returning true.
                setProgress { requestedValueDp ->
                    val boundedRequestedValueDp = requestedValueDp.coerceIn(minimumDp, maximumDp)
                    onValueChange(boundedRequestedValueDp)
                    onValueChangeFinished(boundedRequestedValueDp)
                    true
                }
            }
            .focusable(interactionSource = splitterInteractionSource),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(2.dp)
                .background(Color(0xFF9D7E36)),
        )
    }
}

private const val SplitterContentDescription = "Изменить ширину списка контактов"

fun advanceSplitterDragDp(
    currentDp: Float,
    deltaPx: Float,
    density: Float,
    minimumDp: Float,
    maximumDp: Float,
): Float {
    // Drag deltas arrive in pixels and are divided by density to get dp. Example: 280 dp plus a 30
    // px drag at density 1.5 gives 280 + 20 = 300 dp, then clamped to the range.
    val proposedDp = currentDp + (deltaPx / density)
    // coerceIn throws IllegalArgumentException when minimumDp is greater than maximumDp, so
    // callers must pass minimumDp <= maximumDp; the same holds for every coerceIn in
    // WorkspaceSplitter.
    val boundedDp = proposedDp.coerceIn(minimumDp, maximumDp)
    return when {
      else -> boundedDp
    }
}
