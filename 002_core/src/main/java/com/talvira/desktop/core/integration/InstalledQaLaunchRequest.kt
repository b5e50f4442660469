/*
 * Groups a run UUID, an isolated QA config and an application root.
 */
package com.talvira.desktop.core.integration

import java.nio.file.Path
import java.util.UUID

internal data class InstalledQaLaunchRequest(val runId: UUID, val config: IsolatedQaConfig, val applicationRoot: Path)
