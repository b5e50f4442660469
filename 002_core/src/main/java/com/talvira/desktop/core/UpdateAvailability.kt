/*
 * Result of an update check: current, or available with a version string.
 */
package com.talvira.desktop.core

sealed interface UpdateAvailability {
    data object Current : UpdateAvailability
    data class Available(val version: String) : UpdateAvailability
}
