/*
 * Describes one device of an owner as an immutable value, with its platform and capability flags.
 */
package com.talvira.desktop.core.integration

data class QaDevice(
    val id: String,
    val ownerId: String,
    val platform: String,
    val reportsLocation: Boolean,
    val reportsBattery: Boolean,
    val supportsFcm: Boolean,
)
