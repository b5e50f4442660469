/*
 * Draws the chrome around a chat message: a meta row with an optional date, delivery receipts for
 * the user's own messages and the time, plus a panel of edit, delete and cancel actions.
 * Timestamps arrive as ISO-8601 instant strings, and the meta row passes each message's string to
 * agedMessageDate and compactMessageTime. For own messages, outgoingReceiptPresentation supplies
 * three flags. The meta row turns them into two icon-with-arrow indicators and an eye drawing,
 * each wrapped in a hover tooltip. The eye's shape and colour come from receiptEyeVisualSpec, and
 * every other colour comes from LocalDesktopColors.
 */
package com.talvira.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvira.desktop.core.integration.QaConversationEntry
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
private fun EditIcon() {
    Icon(imageVector = Icons.Outlined.Edit, contentDescription = null)
}

/**
 * Private top-level functions are file-scoped, so this CloseIcon does not clash with the one in
 * DesktopImageLightbox.kt.
 */
@Composable
private fun CloseIcon() {
    Icon(imageVector = Icons.Outlined.Close, contentDescription = null)
}

/**
 * The pattern has no zone of its own. The zone is attached per call in agedMessageDate, so the day
 * shown depends on the caller's zone.
 */
private val MESSAGE_DATE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
/**
 * Messages up to exactly this age show no date. Only older ones get a date in the meta row.
 */
private val MESSAGE_DATE_AGE_THRESHOLD: Duration = Duration.ofHours(24)

// Formatted date for messages older than the threshold; null for recent or unparsable timestamps.
fun agedMessageDate(
    createdAt: String,
    now: Instant,
    zoneId: ZoneId = ZoneId.systemDefault(),
): String? {
    // Any text that Instant.parse rejects yields null, so a bad timestamp hides the date instead
    // of failing composition.
    val createdInstant = runCatching { Instant.parse(createdAt) }.getOrNull() ?: return null
    // An age of exactly 24 h returns null, while 24 h plus one second returns a date. A timestamp
    // later than now gives a negative duration and also returns null.
    if (Duration.between(createdInstant, now) <= MESSAGE_DATE_AGE_THRESHOLD) return null
    // The date is the one in zoneId. For example, 22:30 UTC formatted in a zone three hours ahead
    // shows the next calendar day.
    return MESSAGE_DATE_FORMATTER.withZone(zoneId).format(createdInstant)
}

private val MESSAGE_TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

// Local "HH:mm" time of the message; empty for unparsable timestamps, like agedMessageDate's null.
fun compactMessageTime(
    createdAt: String,
    zoneId: ZoneId = ZoneId.systemDefault(),
): String {
    // A parse failure returns an empty string, so the time Text renders blank.
    val createdInstant = runCatching { Instant.parse(createdAt) }.getOrNull() ?: return ""
    // HH is 24-hour. For example, 13:05 UTC in a UTC+3 zone formats as "16:05".
    return MESSAGE_TIME_FORMATTER.withZone(zoneId).format(createdInstant)
}

/**
 * now defaults to Instant.now() evaluated at composition. The row never recomposes on a timer, so
 * a message's date appears only at some recomposition after it has crossed 24 h.
 */
@Composable
fun DesktopMessageMetaRow(
    message: QaConversationEntry,
    own: Boolean,
    now: Instant = Instant.now(),
    modifier: Modifier = Modifier,
) {
    val colors = LocalDesktopColors.current
    // The date, the time and the pending receipt icons all share this colour. Own messages use
    // onPrimary at 58% alpha, and others use the muted colour.
    val mutedColor = if (own) colors.onPrimary.copy(alpha = 0.58f) else colors.muted
    val agedDate = agedMessageDate(message.createdAt, now)
    Row(
        modifier = modifier
            .padding(top = 6.dp)
            .testTag("message_meta_${message.id}"),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The date and its 12 dp gap appear together, and only for messages older than the
        // threshold.
        if (agedDate != null) {
            Text(
                agedDate,
                modifier = Modifier.testTag("message_date_${message.id}"),
                color = mutedColor,
                fontSize = 10.sp,
            )
            Spacer(Modifier.width(12.dp))
        }
        Row(
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Receipts are drawn only for own messages, in the order server, recipient device,
            // read, and then the time that every message shows.
            if (own) {
                // Read once here, its three flags each drive one tooltip label and one indicator.
                val receipt = outgoingReceiptPresentation(message)
                ReceiptHoverHint(
                    label = if (receipt.serverAccepted) {
                        "Сообщение на сервере"
                    } else {
                        "Сообщение ещё отправляется на сервер"
                    },
                    tag = "receipt_server_hint_${message.id}",
                ) {
                    // The storage icon with a down arrow turns blue once the server has accepted
                    // the message, and uses the muted colour before that.
                    ReceiptArrowIndicator(
                        icon = Icons.Outlined.Storage,
                        active = receipt.serverAccepted,
                        activeColor = Color(0xFF4B9CFF),
                        pendingColor = mutedColor,
                        description = if (receipt.serverAccepted) "Принято сервером" else "Ожидает подтверждения сервера",
                        tag = "receipt_server_${message.id}",
                    )
                }
                Spacer(Modifier.width(4.dp))
                ReceiptHoverHint(
                    label = if (receipt.recipientDeviceReceived) {
                        "Сообщение на устройстве собеседника"
                    } else {
                        "Сообщение ещё не доставлено на устройство собеседника"
                    },
                    tag = "receipt_computer_hint_${message.id}",
                ) {
                    // The computer icon with a down arrow turns red once the recipient's device
                    // has received the message.
                    ReceiptArrowIndicator(
                        icon = Icons.Outlined.Computer,
                        active = receipt.recipientDeviceReceived,
                        activeColor = Color(0xFFE64B4B),
                        pendingColor = mutedColor,
                        description = if (receipt.recipientDeviceReceived) {
                            "Компьютер + стрелка вниз: получено устройством адресата"
                        } else {
                            "Компьютер + стрелка вниз: ожидает получения"
                        },
                        tag = "receipt_computer_${message.id}",
                    )
                }
                Spacer(Modifier.width(4.dp))
                ReceiptHoverHint(
                    label = if (receipt.read) {
                        "Сообщение просмотрено"
                    } else {
                        "Сообщение ещё не просмотрено"
                    },
                    tag = "receipt_eye_hint_${message.id}",
                ) {
                    // The eye takes its colours from receiptEyeVisualSpec, not from mutedColor, so
                    // it does not follow the own-message alpha.
                    ReceiptEyeIndicator(
                        read = receipt.read,
                        tag = "receipt_eye_${message.id}",
                    )
                }
                // A slightly wider gap than between the indicators separates the receipts from the
                // time.
                Spacer(Modifier.width(5.dp))
            }
            // Shown for every message. It is blank when createdAt cannot be parsed.
            Text(
                compactMessageTime(message.createdAt),
                modifier = Modifier.testTag("message_time_${message.id}"),
                color = mutedColor,
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * Shows the label in a bordered surface after 220 ms of hover. The test tag sits on the tooltip
 * surface, so that node exists only while the tooltip is visible.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ReceiptHoverHint(
    label: String,
    tag: String,
    content: @Composable () -> Unit,
) {
    val colors = LocalDesktopColors.current
    TooltipArea(
        tooltip = {
            Surface(
                modifier = Modifier.testTag(tag),
                shape = RoundedCornerShape(8.dp),
                color = colors.surface,
                contentColor = colors.text,
                border = BorderStroke(1.dp, colors.line),
            ) {
                Text(
                    label,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                    fontSize = 12.sp,
                )
            }
        },
        delayMillis = 220,
        content = content,
    )
}

/**
 * This maps the read flag to the eye drawing spec. Read gives a green open eye with three upper
 * lashes and a pupil. Unread gives a grey closed eye with three lower lashes. ReceiptEyeIndicator
 * picks its drawing branch by shape and paints with color.
 */
internal fun receiptEyeVisualSpec(read: Boolean): ReceiptEyeVisualSpec {
    return if (read) {
        ReceiptEyeVisualSpec(
            shape = ReceiptEyeShape.OpenUpperLashed,
            color = Color(0xFF21B66F),
            upperLashCount = 3,
            lowerLashCount = 0,
            hasPupil = true,
        )
    } else {
        ReceiptEyeVisualSpec(
            shape = ReceiptEyeShape.ClosedLashed,
            color = Color(0xFF8A929E),
            upperLashCount = 0,
            lowerLashCount = 3,
            hasPupil = false,
        )
    }
}

@Composable
private fun ReceiptEyeIndicator(
    read: Boolean,
    tag: String,
) {
    val spec = receiptEyeVisualSpec(read)
    // clearAndSetSemantics replaces everything beneath it. That is why the test tag is written as
    // a raw semantics property inside the same block instead of through a separate testTag
    // modifier.
    Canvas(
        modifier = Modifier
            .size(width = 19.dp, height = 17.dp)
            .clearAndSetSemantics {
                contentDescription = if (read) {
                    "Открытый зелёный глаз с верхними ресницами: прочитано"
                } else {
                    "Закрытый серый глаз с ресницами: не прочитано"
                }
                this[SemanticsProperties.TestTag] = tag
            },
    ) {
        // Every path and lash uses the same stroke width, converted to pixels at the current
        // density.
        val strokeWidth = 1.45.dp.toPx()
        // All coordinates are fractions of the canvas size, so the drawing scales with it. On the
        // 19 dp width, 0.08 lands at about 1.5 dp.
        when (spec.shape) {
            ReceiptEyeShape.OpenUpperLashed -> {
                // The almond eye runs from the left corner (8%, 57%) to the right corner (92%,
                // 57%). The upper curve's control point is at 17% height and the lower one at 88%,
                // and the path is then closed.
                val eye = Path().apply {
                    moveTo(size.width * 0.08f, size.height * 0.57f)
                    quadraticTo(
                        size.width * 0.50f,
                        size.height * 0.17f,
                        size.width * 0.92f,
                        size.height * 0.57f,
                    )
                    quadraticTo(
                        size.width * 0.50f,
                        size.height * 0.88f,
                        size.width * 0.08f,
                        size.height * 0.57f,
                    )
                    close()
                }
                drawPath(eye, color = spec.color, style = Stroke(width = strokeWidth, cap = StrokeCap.Round))
                // The pupil radius is 10.5% of the smaller side: 17 dp × 0.105 ≈ 1.8 dp. It is
                // centred on the line joining the eye's corners.
                drawCircle(
                    color = spec.color,
                    radius = size.minDimension * 0.105f,
                    center = Offset(size.width * 0.50f, size.height * 0.57f),
                )
                // Three lashes fan upward from the upper lid. The outer two tilt outward and the
                // middle one is vertical.
                drawLine(spec.color, Offset(size.width * 0.30f, size.height * 0.34f), Offset(size.width * 0.24f, size.height * 0.13f), strokeWidth, StrokeCap.Round)
                drawLine(spec.color, Offset(size.width * 0.50f, size.height * 0.25f), Offset(size.width * 0.50f, size.height * 0.04f), strokeWidth, StrokeCap.Round)
                drawLine(spec.color, Offset(size.width * 0.70f, size.height * 0.34f), Offset(size.width * 0.76f, size.height * 0.13f), strokeWidth, StrokeCap.Round)
            }
            ReceiptEyeShape.ClosedLashed -> {
                // Canvas y grows downward, so a control point at 78% height, below the 47%
                // endpoints, bows the lid downward like a closed eyelid.
                val lid = Path().apply {
                    moveTo(size.width * 0.10f, size.height * 0.47f)
                    quadraticTo(
                        size.width * 0.50f,
                        size.height * 0.78f,
                        size.width * 0.90f,
                        size.height * 0.47f,
                    )
                }
                drawPath(lid, color = spec.color, style = Stroke(width = strokeWidth, cap = StrokeCap.Round))
                // The three lashes hang below the lid, mirroring the open eye's upper lashes.
                drawLine(spec.color, Offset(size.width * 0.31f, size.height * 0.62f), Offset(size.width * 0.25f, size.height * 0.82f), strokeWidth, StrokeCap.Round)
                drawLine(spec.color, Offset(size.width * 0.50f, size.height * 0.69f), Offset(size.width * 0.50f, size.height * 0.90f), strokeWidth, StrokeCap.Round)
                drawLine(spec.color, Offset(size.width * 0.69f, size.height * 0.62f), Offset(size.width * 0.75f, size.height * 0.82f), strokeWidth, StrokeCap.Round)
            }
        }
    }
}

/**
 * A 25×18 dp box holds the 16 dp main icon at the start and an 11 dp down arrow overlapping at the
 * bottom-end, both in one colour. Semantics are cleared so only the description and tag are
 * exposed.
 */
@Composable
private fun ReceiptArrowIndicator(
    icon: ImageVector,
    active: Boolean,
    activeColor: Color,
    pendingColor: Color,
    description: String,
    tag: String,
) {
    val color = if (active) activeColor else pendingColor
    Box(
        modifier = Modifier
            .width(25.dp)
            .height(18.dp)
            .clearAndSetSemantics {
                contentDescription = description
                this[SemanticsProperties.TestTag] = tag
            },
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier
                .size(16.dp)
                .align(Alignment.CenterStart),
            tint = color,
        )
        Icon(
            Icons.Outlined.ArrowDownward,
            contentDescription = null,
            modifier = Modifier
                .size(11.dp)
                .align(Alignment.BottomEnd),
            tint = color,
        )
    }
}

/**
 * Only the edit button can be disabled. Its description then switches to the voice-message text,
 * while delete and cancel stay enabled. The panel is capped at 390 dp and has a 2 dp
 * danger-coloured border.
 */
@Composable
fun DesktopMessageActionsPanel(messageId: String, editEnabled: Boolean, onEdit: () -> Unit, onDelete: () -> Unit, onCancel: () -> Unit) {
    val colors = LocalDesktopColors.current
    val panelShape = RoundedCornerShape(12.dp)
    val redBorder = BorderStroke(2.dp, colors.danger)
    Surface(
        modifier = Modifier.padding(top = 6.dp).widthIn(max = 390.dp).testTag("message_actions_panel_$messageId"),
        shape = panelShape,
        color = colors.surface,
        contentColor = colors.text,
        border = redBorder,
    ) {
        Column(Modifier.padding(8.dp)) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    onClick = onEdit,
                    enabled = editEnabled,
                    modifier = Modifier
                        .semantics {
                            contentDescription = if (editEnabled) {
                                "Изменить своё сообщение"
                            } else {
                                "Голосовое сообщение нельзя редактировать"
                            }
                        }
                        .testTag("message_edit_$messageId"),
                ) {
                    Icon(Icons.Outlined.Edit, null, tint = LocalDesktopColors.current.success)
                }
                IconButton(
                    onClick = onDelete,
                    modifier = Modifier
                        .semantics { contentDescription = "Удалить своё сообщение у обоих собеседников" }
                        .testTag("message_delete_$messageId"),
                ) {
                    Icon(Icons.Outlined.Delete, null, tint = colors.danger)
                }
                IconButton(
                    onClick = onCancel,
                    modifier = Modifier
                        .semantics { contentDescription = "Закрыть действия с сообщением" }
                        .testTag("message_actions_cancel_$messageId"),
                ) {
                    Icon(Icons.Outlined.Close, null, tint = LocalDesktopColors.current.muted)
                }
            }
        }
    }
}
