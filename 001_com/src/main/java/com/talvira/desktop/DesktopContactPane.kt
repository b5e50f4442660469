/*
 * Resolves server avatar colour ids to fixed colours and renders the account's contacts as
 * selectable rows. Each row gets its avatar colour from avatarColorIds, falling back to the
 * palette primary, a selected flag from comparing owner ids, one presence clock shared by the
 * whole list, and an optional card background image path. A click reports the owner id to
 * onSelect, and the caller holds the selection. The empty-list hint is shown above a list that
 * stays composed.
 */
package com.talvira.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvira.desktop.core.integration.QaContact
import java.nio.file.Path

// Avatar colours by the server's avatar_color_id; an unknown or missing id uses the palette primary.
private val DesktopAvatarColors = mapOf(
    "teal" to Color(0xFF0F766E),
    "blue" to Color(0xFF1D4ED8),
    "indigo" to Color(0xFF4338CA),
    "violet" to Color(0xFF6D28D9),
    "purple" to Color(0xFF7E22CE),
    "fuchsia" to Color(0xFFA21CAF),
    "pink" to Color(0xFFBE185D),
    "rose" to Color(0xFFBE123C),
    "red" to Color(0xFFB91C1C),
    "orange" to Color(0xFFC2410C),
    "amber" to Color(0xFFB45309),
    "olive" to Color(0xFF4D7C0F),
    "green" to Color(0xFF15803D),
    "cyan" to Color(0xFF0E7490),
    "slate" to Color(0xFF475569),
    "cocoa" to Color(0xFF7C4A2D),
)

/**
 * A null id and an id missing from the map both give null, so callers supply their own fallback.
 * For example, "teal" gives the teal colour, while "gold" gives null.
 */
internal fun desktopAvatarColor(avatarColorId: String?): Color? = avatarColorId?.let(DesktopAvatarColors::get)

/**
 * Contact list of the signed-in account: avatar, name and presence; a click selects the
 * conversation. [cardBackgrounds] holds downloaded contact card images by owner id.
 */
@Composable
internal fun DesktopContactPane(
    contacts: List<QaContact>,
    avatarColorIds: Map<String, String>,
    selectedOwnerId: String?,
    onSelect: (String) -> Unit,
    cardBackgrounds: Map<String, Path> = emptyMap(),
) {
    val colors = LocalDesktopColors.current
    // A single instant is passed to every row, so all presence texts are computed against the same
    // moment.
    val now = rememberDesktopPresenceNow()
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Контакты", color = colors.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // The hint is added on top of the LazyColumn, which is still composed with no items.
        if (contacts.isEmpty()) {
            Text(
                "Контактов пока нет.",
                color = colors.muted,
                fontSize = 13.sp,
                modifier = Modifier.testTag("contacts_empty"),
            )
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("contact_list"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keys let each row's remembered state, such as its card bitmap, follow the same
            // contact when the list reorders. LazyColumn requires keys to be unique, so owner ids
            // must not repeat.
            items(contacts, key = { it.ownerId }) { contact ->
                ContactRow(
                    contact = contact,
                    avatarColor = desktopAvatarColor(avatarColorIds[contact.ownerId]) ?: colors.primary,
                    selected = contact.ownerId == selectedOwnerId,
                    now = now,
                    background = cardBackgrounds[contact.ownerId],
                    onSelect = { onSelect(contact.ownerId) },
                )
            }
        }
    }
}

@Composable
private fun ContactRow(
    contact: QaContact,
    avatarColor: Color,
    selected: Boolean,
    now: java.time.Instant,
    background: Path?,
    onSelect: () -> Unit,
) {
    val colors = LocalDesktopColors.current
    val shape = RoundedCornerShape(14.dp)
    // When the bitmap is null, the row draws no background image.
    val bitmap = rememberDesktopContactCardBitmap(background)
    // A selected row gets a translucent primary fill and a 2 dp primary border, and other rows get
    // the surface colour with a 1 dp line border. Clipping comes before selectable, so the click
    // feedback stays inside the rounded shape.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .accessibleFocusRing(shape)
            .clip(shape)
            .selectable(selected = selected, role = Role.Tab, onClick = onSelect)
            .testTag("contact_${contact.ownerId}"),
        shape = shape,
        color = if (selected) colors.primary.copy(alpha = 0.16f) else colors.surface,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) colors.primary else colors.line),
    ) {
        Box {
            if (bitmap != null) {
                // The card image fills the box behind the row content at 35% opacity and is
                // cropped to the row's size. matchParentSize keeps the image from changing the
                // size that the Row gives the Box.
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    alpha = 0.35f,
                    modifier = Modifier.matchParentSize(),
                )
            }
            Row(
                modifier = Modifier.padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(avatarColor, CircleShape)
                        .testTag("contact_avatar_${contact.ownerId}"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The avatar letter is the first UTF-16 unit of the trimmed label,
                    // upper-cased. For example, " anna" gives "A", and a blank label leaves the
                    // circle empty.
                    Text(
                        contact.label.trim().take(1).uppercase(),
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // A long name is kept to one line and ends in an ellipsis.
                    Text(
                        contact.label,
                        color = colors.text,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.testTag("contact_label_${contact.ownerId}"),
                    )
                    // The prefix built from the owner id makes the presence test tags distinct per
                    // contact.
                    DesktopContactPresenceSummary(contact, now, tagPrefix = "contact_${contact.ownerId}")
                }
            }
        }
    }
}
