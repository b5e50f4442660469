package com.talvira.desktop.core.integration

/**
 * Contact projection used in QA mode.
 */
data class QaContact(
    val ownerId: String,
    val label: String,
    val online: Boolean,
    val inApp: Boolean,
    val publicKeyBase64: String?,
    val visible: Boolean,
    val lastSeenAt: String? = null,
    val devices: List<QaPresenceDevice> = emptyList(),
    val deviceCount: Int = devices.size,
    val devicesAuthoritative: Boolean = devices.isNotEmpty(),
    val cardBackground: QaCardBackgroundDescriptor? = null,
    val locationVisibleToCurrentAccount: Boolean = false,
)
