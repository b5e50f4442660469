/*
 * Value type grouping an application id, package version and release sequence number.
 */
package com.talvira.desktop.core.integration

internal data class InstalledQaLaunchIdentity(val applicationId: String, val packageVersion: String, val releaseSequence: Long)
