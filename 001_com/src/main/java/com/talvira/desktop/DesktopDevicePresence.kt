/*
 * Turns a contact's presence data into Russian status labels and draws them as a coloured dot
 * followed by text. The data is online and in-app flags plus ISO last-seen strings, taken either
 * per device or from the contact itself. contactPresencePresentation is the hub: the
 * devicesAuthoritative flag picks the source, the result gets an InApp, Connected or Stale tone,
 * and the summary helpers and DesktopContactPresenceSummary read its label fields. Timestamps
 * count only if they end in 'Z', parse, and are not too far in the future.
 * rememberDesktopPresenceNow supplies a ticking clock so elapsed-time labels keep advancing while
 * composed.
 */
package com.talvira.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvira.desktop.core.integration.QaContact
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Default tick for rememberDesktopPresenceNow, which accepts only values from 1 to 60000 ms.
 */
const val PRESENCE_REFRESH_INTERVAL_MILLIS: Long = 30_000

/**
 * Timestamps further in the future than this, relative to the local clock,
 * are rejected from reachability decisions.
 */
private val PRESENCE_FUTURE_CLOCK_SKEW_TOLERANCE: Duration = Duration.ofMinutes(5)

/**
 * The timestamp is checked with zero future tolerance, so a missing, malformed or future timestamp
 * returns an empty string even when online is true.
 */
internal fun formatDesktopDevicePresence(online: Boolean, lastSeenAt: String?, now: Instant): String {
    val lastSeen = presenceInstantOrNull(lastSeenAt, now) ?: return ""
    return if (online) {
        "На связи"
    } else {
        "Последняя связь: ${elapsedPresenceLabel(lastSeen, now)} назад"
    }
}

internal fun formatDesktopInAppPresence(inApp: Boolean): String =
    if (inApp) "В приложении" else ""

/**
 * Returns null for a null string, a string without a trailing 'Z', a parse failure, or an instant
 * later than now plus the tolerance. With a 5-minute tolerance a stamp 4 minutes ahead passes, but
 * with the default ZERO it is rejected.
 */
private fun presenceInstantOrNull(
    lastSeenAt: String?,
    now: Instant,
    futureClockSkewTolerance: Duration = Duration.ZERO,
): Instant? {
    if (lastSeenAt == null) return null
    // Offset forms such as +03:00 are turned away here, whatever Instant.parse itself would
    // accept.
    return lastSeenAt.takeIf { it.endsWith('Z') }
        ?.let { runCatching { Instant.parse(it) }.getOrNull() }
        ?.takeUnless { it.isAfter(now.plus(futureClockSkewTolerance)) }
}

/**
 * With devicesAuthoritative, contact-level flags are ignored and any one device that is online
 * with a usable timestamp counts. An online flag whose timestamp is missing or bad counts as
 * offline.
 */
internal fun contactIsAuthoritativelyOnline(contact: QaContact, now: Instant): Boolean =
    if (contact.devicesAuthoritative) {
        contact.devices.any {
            it.online && presenceInstantOrNull(
                lastSeenAt = it.lastSeenAt,
                now = now,
                futureClockSkewTolerance = PRESENCE_FUTURE_CLOCK_SKEW_TOLERANCE,
            ) != null
        }
    } else {
        contact.online && presenceInstantOrNull(
            lastSeenAt = contact.lastSeenAt,
            now = now,
            futureClockSkewTolerance = PRESENCE_FUTURE_CLOCK_SKEW_TOLERANCE,
        ) != null
    }

/**
 * Timestamps are not checked here; contactPresencePresentation only asks this after online is
 * already true.
 */
internal fun contactIsAuthoritativelyInApp(contact: QaContact): Boolean =
    if (contact.devicesAuthoritative) contact.devices.any { it.inApp } else contact.inApp

/**
 * Takes the latest usable device timestamp. Stamps up to 5 minutes ahead are clamped to now, so
 * they read as zero elapsed. The Instant string ends in 'Z', so it survives the re-parse in
 * contactPresencePresentation.
 */
private fun contactLastSeenAt(contact: QaContact, now: Instant): String? =
    if (contact.devicesAuthoritative) {
        contact.devices
            .mapNotNull {
                presenceInstantOrNull(
                    lastSeenAt = it.lastSeenAt,
                    now = now,
                    futureClockSkewTolerance = PRESENCE_FUTURE_CLOCK_SKEW_TOLERANCE,
                )
            }
            .maxOrNull()
            ?.coerceAtMost(now)
            ?.toString()
    } else {
        presenceInstantOrNull(
            lastSeenAt = contact.lastSeenAt,
            now = now,
            futureClockSkewTolerance = PRESENCE_FUTURE_CLOCK_SKEW_TOLERANCE,
        )?.coerceAtMost(now)?.toString()
    }

internal fun contactPresencePresentation(contact: QaContact, now: Instant): DesktopContactPresencePresentation {
    val online = contactIsAuthoritativelyOnline(contact, now)
    // In-app is only shown for an online contact, so an in-app flag on an offline contact ends up
    // in the Stale branch.
    val inApp = online && contactIsAuthoritativelyInApp(contact)
    if (inApp) {
        return DesktopContactPresencePresentation(
            headerLabel = "В приложении · На связи",
            compactTopLabel = "В приложении",
            compactBottomLabel = "На связи",
            tone = DesktopContactPresenceTone.InApp,
        )
    }
    if (online) {
        return DesktopContactPresencePresentation(
            headerLabel = "На связи",
            compactTopLabel = null,
            compactBottomLabel = "На связи",
            tone = DesktopContactPresenceTone.Connected,
        )
    }
    // The re-parse uses zero tolerance, but the value was already clamped to now, so it passes.
    // With no usable timestamp the result is Stale with all labels null, and the UI draws blank
    // placeholders.
    val lastSeen = contactLastSeenAt(contact, now)?.let { presenceInstantOrNull(it, now) }
        ?: return DesktopContactPresencePresentation(
            headerLabel = null,
            compactTopLabel = null,
            compactBottomLabel = null,
            tone = DesktopContactPresenceTone.Stale,
        )
    val headerLabel = "Последняя связь: ${elapsedPresenceLabel(lastSeen, now)} назад"
    // The compact form switches to whole days after 24 hours, while the header always uses hours
    // and minutes.
    val compactBottomLabel = "${compactElapsedPresenceLabel(lastSeen, now)} назад"
    return DesktopContactPresencePresentation(
        headerLabel = headerLabel,
        compactTopLabel = null,
        compactBottomLabel = compactBottomLabel,
        tone = DesktopContactPresenceTone.Stale,
    )
}

internal fun contactPresenceSummary(contact: QaContact, now: Instant): String =
    contactPresencePresentation(contact, now).headerLabel.orEmpty()

/**
 * compactTopLabel is non-null only for the InApp tone, so this yields either "В приложении" or "".
 */
internal fun contactInAppSummary(contact: QaContact, now: Instant): String =
    contactPresencePresentation(contact, now).compactTopLabel.orEmpty()

internal fun contactDevicePresenceDescription(contact: QaContact, now: Instant): String =
    contactPresencePresentation(contact, now).headerLabel.orEmpty()

private fun elapsedPresenceLabel(lastSeen: Instant, now: Instant): String {
    // toMinutes truncates, and a negative span is clamped to 0. For example, 59 s gives "меньше
    // минуты" and 125 min gives "2 ч 05 мин". Locale.ROOT keeps the digits ASCII.
    val minutes = Duration.between(lastSeen, now).toMinutes().coerceAtLeast(0)
    return when {
        minutes == 0L -> "меньше минуты"
        minutes < 60L -> "$minutes мин"
        else -> String.format(Locale.ROOT, "%d ч %02d мин", minutes / 60, minutes % 60)
    }
}

private fun compactElapsedPresenceLabel(lastSeen: Instant, now: Instant): String {
    val minutes = Duration.between(lastSeen, now).toMinutes().coerceAtLeast(0)
    // 1440 minutes is one day. For example, 3000 minutes gives 3000 / 1440 = 2, so the label is "2
    // дн" (the division truncates).
    return if (minutes < 24 * 60) {
        elapsedPresenceLabel(lastSeen, now)
    } else {
        "${minutes / (24 * 60)} дн"
    }
}

@Composable
internal fun DesktopContactPresenceSummary(
    contact: QaContact,
    now: Instant,
    tagPrefix: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 12.sp,
    singleLine: Boolean = false,
    inactiveColor: Color? = null,
) {
    val colors = LocalDesktopColors.current
    val presentation = contactPresencePresentation(contact, now)
    // Single-line mode shows only headerLabel. When that is null, a fixed 18 dp empty box keeps
    // the row height stable.
    if (singleLine) {
        val label = presentation.headerLabel ?: run {
            Box(modifier.fillMaxWidth().height(18.dp))
            return
        }
        // The Stale colour is never seen, because active is false for Stale and the line then uses
        // inactiveColor or colors.muted.
        val color = when (presentation.tone) {
            DesktopContactPresenceTone.InApp -> colors.presenceInApp
            DesktopContactPresenceTone.Connected -> colors.presenceOnline
            DesktopContactPresenceTone.Stale -> colors.presenceOnline
        }
        DesktopPresenceLine(
            text = label,
            active = presentation.tone != DesktopContactPresenceTone.Stale,
            activeColor = color,
            semanticPrefix = "Статус",
            tag = "${tagPrefix}_status",
            fontSize = fontSize,
            inactiveColor = inactiveColor,
            modifier = modifier.fillMaxWidth(),
        )
        return
    }
    // Two stacked slots: the top one is the in-app label, always drawn active; the bottom one is
    // the connection label, muted when Stale.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        DesktopPresenceSlot(
            text = presentation.compactTopLabel,
            active = true,
            activeColor = colors.presenceInApp,
            semanticPrefix = "Приложение",
            tag = "${tagPrefix}_in_app",
            fontSize = fontSize,
            inactiveColor = inactiveColor,
        )
        DesktopPresenceSlot(
            text = presentation.compactBottomLabel,
            active = presentation.tone != DesktopContactPresenceTone.Stale,
            activeColor = colors.presenceOnline,
            semanticPrefix = "Связь",
            tag = "${tagPrefix}_online",
            fontSize = fontSize,
            inactiveColor = inactiveColor,
        )
    }
}

@Composable
private fun DesktopPresenceSlot(
    text: String?,
    active: Boolean,
    activeColor: Color,
    semanticPrefix: String,
    tag: String,
    fontSize: TextUnit,
    inactiveColor: Color?,
) {
    // A null label still takes up 17 dp, so the bottom slot does not shift up when there is no
    // in-app line.
    if (text == null) {
        Box(Modifier.height(17.dp))
    } else {
        DesktopPresenceLine(text, active, activeColor, semanticPrefix, tag, fontSize, inactiveColor)
    }
}

@Composable
private fun DesktopPresenceLine(
    text: String,
    active: Boolean,
    activeColor: Color,
    semanticPrefix: String,
    tag: String,
    fontSize: TextUnit,
    inactiveColor: Color?,
    modifier: Modifier = Modifier,
) {
    val colors = LocalDesktopColors.current
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 7 dp dot; RoundedCornerShape(50) is 50 percent, which makes a circle.
        Surface(
            modifier = Modifier.size(7.dp),
            shape = RoundedCornerShape(50),
            color = if (active) activeColor else inactiveColor ?: colors.muted,
        ) {}
        Text(
            text = text,
            modifier = Modifier
                .semantics(mergeDescendants = false) { contentDescription = "$semanticPrefix: $text" }
                .testTag(tag),
            color = if (active) activeColor else inactiveColor ?: colors.muted,
            fontSize = fontSize,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

@Composable
internal fun rememberDesktopPresenceNow(
    refreshIntervalMillis: Long = PRESENCE_REFRESH_INTERVAL_MILLIS,
    nowProvider: () -> Instant = Instant::now,
): Instant {
    // A value outside 1..60000 throws IllegalArgumentException during composition.
    require(refreshIntervalMillis in 1..60_000L) {
        "Presence refresh must run at least once per minute"
    }
    // The first reading is taken once, on first composition, and is kept across recompositions.
    val nowState = remember { mutableStateOf(nowProvider()) }
    // Keyed only on the interval: changing it cancels and restarts the loop, but a new nowProvider
    // is not picked up until then. The loop ends when the caller leaves composition.
    LaunchedEffect(refreshIntervalMillis) {
        while (true) {
            delay(refreshIntervalMillis)
            nowState.value = nowProvider()
        }
    }
    // Reading the state here subscribes the caller, so each tick recomposes it with the new
    // instant.
    return nowState.value
}
