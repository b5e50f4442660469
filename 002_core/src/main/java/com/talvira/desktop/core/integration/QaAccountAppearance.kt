package com.talvira.desktop.core.integration

/**
 * Value equality covers all three fields; a null cardBackground is allowed.
 */
data class QaAccountAppearance(
    val avatarColorId: String,
    val cardBackground: QaCardBackgroundDescriptor?,
    val contacts: List<QaContactAppearance>,
)
