/*
 * Records which package version and release sequence was launched, when in UTC, and from which
 * executable.
 */
package com.talvira.desktop

import java.nio.file.Path
import java.time.Instant

data class DesktopAutostartLaunchReceipt(
    val packageVersion: String, val releaseSequence: Long, val launchedAtUtc: Instant, val executable: Path,
)
