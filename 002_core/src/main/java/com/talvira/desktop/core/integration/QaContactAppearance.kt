package com.talvira.desktop.core.integration

/**
 * QA visual identity projection for one contact.
 */
data class QaContactAppearance(
    val ownerId: String,
    val avatarColorId: String,
    val cardBackground: QaCardBackgroundDescriptor?,
)
