package com.talvira.desktop.core.integration

/**
 * Data class: two identities are equal only when all five fields match.
 */
data class WindowsMsiIdentity(
    val productVersion: String,
    val productCode: String,
    val upgradeCode: String,
    val architecture: String,
    val removeExistingProductsSequence: Int,
)
