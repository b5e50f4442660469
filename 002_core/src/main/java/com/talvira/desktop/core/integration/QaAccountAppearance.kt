/*
 * Parses account appearance JSON, made up of an avatar colour, an optional card background
 * descriptor and contacts, against exact key sets. Failed checks throw IllegalArgumentException
 * from require, and org.json getters throw on missing or mistyped fields. The account parser calls
 * the contact parser for each entry, and both reach the descriptor parser through
 * optionalCardBackground, passing the owner ID that the descriptor URL must name. Separate helpers
 * hash background bytes, compare leading bytes with the declared MIME type, and look up a single
 * header value in a wire response.
 */
package com.talvira.desktop.core.integration

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

data class QaAccountAppearance(
    val avatarColorId: String,
    val cardBackground: QaCardBackgroundDescriptor?,
    val contacts: List<QaContactAppearance>,
)

/**
 * Size bound in bytes for a card background: 512 * 1024 = 524288.
 */
const val QA_CARD_BACKGROUND_MAX_BYTES: Int = 512 * 1024

private val CardBackgroundMimeTypes = setOf("image/webp", "image/jpeg", "image/png")
private val AvatarColorIds = setOf(
    "teal", "blue", "indigo", "violet", "purple", "fuchsia", "pink",
    "rose", "red", "orange", "amber", "olive", "green", "cyan", "slate", "cocoa",
)
/**
 * Exactly 64 lowercase hex digits, the format that cardBackgroundSha256 produces.
 */
private val Sha256Pattern = Regex("[0-9a-f]{64}")
// Owner IDs are case-sensitive, path-safe and at most 160 characters long.
private val OwnerIdPattern = Regex("[A-Za-z0-9._-]{1,160}")

/**
 * Exact key sets used by requireExactKeys for descriptor, contact and account objects.
 */
private val DescriptorKeys = setOf("revision", "sha256", "mime_type", "url")
private val ContactKeys = setOf("owner_id", "avatar_color_id", "card_background")
private val AccountKeys = setOf("avatar_color_id", "card_background", "contacts")

/** Parses an account appearance with an exact schema; contact owners must be unique. */
fun parseQaAccountAppearance(
    value: JSONObject,
    ownOwnerId: String? = null,
): QaAccountAppearance {
    requireExactKeys(value, AccountKeys, "Account appearance")
    val contacts = value.getJSONArray("contacts")
    // The count is bounded before any contact is parsed.
    require(contacts.length() <= 10000) {
        "Account appearance contact list exceeds its bound"
    }
    val parsedContacts = List(contacts.length()) { index ->
        parseQaContactAppearance(contacts.getJSONObject(index))
    }
    // Duplicates shrink the set; for example, three contacts where two share owner "a" give a set
    // size of 2, not 3, and are rejected.
    require(parsedContacts.map { it.ownerId }.toSet().size == parsedContacts.size) {
        "Account appearance contains duplicate contact owners"
    }
    return QaAccountAppearance(
        avatarColorId = value.getString("avatar_color_id").validatedAvatarColorId(),
        cardBackground = value.optionalCardBackground("card_background", ownOwnerId),
        contacts = parsedContacts,
    )
}

fun parseQaContactAppearance(value: JSONObject): QaContactAppearance {
    requireExactKeys(value, ContactKeys, "Contact appearance")
    val ownerId = value.getString("owner_id").validatedAppearanceOwnerId()
    return QaContactAppearance(
        ownerId = ownerId,
        avatarColorId = value.getString("avatar_color_id").validatedAvatarColorId(),
        // The descriptor URL must name this contact as its owner.
        cardBackground = value.optionalCardBackground("card_background", ownerId),
    )
}

fun parseQaCardBackgroundDescriptor(
    value: JSONObject,
    ownerId: String?,
): QaCardBackgroundDescriptor {
    requireExactKeys(value, DescriptorKeys, "Card background descriptor")
    val revision = value.getLong("revision")
    // Revision must be positive; it also forms the URL's "?v=" suffix.
    require(revision > 0L) { "Card background revision is invalid" }
    val digest = value.getString("sha256")
    require(Sha256Pattern.matches(digest)) { "Card background SHA-256 is invalid" }
    val mimeType = value.getString("mime_type")
    require(mimeType in CardBackgroundMimeTypes) {
        "Card background MIME type is unsupported"
    }
    val url = value.getString("url")
    require(
        url.length <= 512 && !url.contains('\\') && !url.contains('#'),
    ) { "Card background URL is invalid" }
    val suffix = "?v=$revision"
    require(url.startsWith("/v1/accounts/") && url.endsWith(suffix)) {
        "Card background URL is not canonical"
    }
    // Example with revision 7: "/v1/accounts/abc/card-background?v=7" yields "abc", and rebuilding
    // gives the same URL. "/v1/accounts/abc/other?v=7" keeps its tail in urlOwner, fails the
    // rebuild and is rejected.
    val urlOwner = url
        .removePrefix("/v1/accounts/")
        .removeSuffix("/card-background$suffix")
    require(url == "/v1/accounts/$urlOwner/card-background$suffix") {
        "Card background URL shape is invalid"
    }
    // The owner pattern excludes '/', so urlOwner cannot contain extra path segments.
    urlOwner.validatedAppearanceOwnerId()
    if (ownerId != null) {
        require(urlOwner == ownerId) {
            "Card background URL owner does not match its descriptor"
        }
    }
    return QaCardBackgroundDescriptor(revision, digest, mimeType, url)
}

fun String.validatedAppearanceOwnerId(): String {
    require(OwnerIdPattern.matches(this)) { "Appearance owner ID is invalid" }
    return this
}

private fun String.validatedAvatarColorId(): String {
    require(this in AvatarColorIds) { "Appearance avatar color is unsupported" }
    return this
}

private fun JSONObject.optionalCardBackground(
    name: String,
    ownerId: String?,
): QaCardBackgroundDescriptor? =
    takeIf { has(name) && !isNull(name) }?.getJSONObject(name)?.let {
        parseQaCardBackgroundDescriptor(it, ownerId)
    }

private fun requireExactKeys(
    value: JSONObject,
    expected: Set<String>,
    label: String,
) {
    // A contact without card_background passes, but an account without contacts, or with any extra
    // key, fails.
    val keys = value.keySet()
    // Only `card_background` may be absent; any other difference is rejected.
    val missingOnlyOptionalBackground = !keys.contains("card_background") &&
        keys == expected - "card_background"
    require(keys == expected || missingOnlyOptionalBackground) {
        "$label contains an unknown or incomplete schema"
    }
}

fun cardBackgroundSha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }

fun cardBackgroundContentMatchesMime(
    bytes: ByteArray,
    mimeType: String,
): Boolean = when (mimeType) {
    // Only the container signature of each image format is checked here.
    "image/png" -> bytes.size >= 8 &&
        bytes.copyOfRange(0, 8).contentEquals(
            byteArrayOf(
                0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(),
                'G'.code.toByte(), 0x0D, 0x0A, 0x1A, 0x0A,
            ),
        )
    "image/jpeg" -> bytes.size >= 3 &&
        bytes[0] == 0xFF.toByte() &&
        bytes[1] == 0xD8.toByte() &&
        bytes[2] == 0xFF.toByte()
    "image/webp" -> bytes.size >= 12 &&
        bytes.copyOfRange(0, 4).contentEquals("RIFF".toByteArray(Charsets.US_ASCII)) &&
        bytes.copyOfRange(8, 12).contentEquals("WEBP".toByteArray(Charsets.US_ASCII))
    else -> false
}

/**
 * Names are matched case-insensitively and only the first matching entry is used; a value list
 * that is empty also gives null.
 */
fun ProductionHttpWireResponse.headerValue(name: String): String? =
    // A header repeated under the same name yields null rather than being joined.
    headers.entries.firstOrNull { (key, _) -> key.equals(name, ignoreCase = true) }
        ?.value
        ?.singleOrNull()
