package com.talvira.desktop

import com.talvira.desktop.core.integration.BoundDesktopDataRoot
import com.talvira.desktop.core.integration.DesktopInstanceLaunch
import com.talvira.desktop.core.integration.DesktopSingleInstance
import com.talvira.desktop.core.integration.InstalledQaLaunchRequest
import com.talvira.desktop.core.storage.DataProtector

internal object InstalledQaDesktopOwnerAcquisition {
	/**
	 * The callback gets the canonical root from DesktopSingleInstance and opens it as an isolated
	 * QA data root with request.config. Callers can replace the platform's default protector (DPAPI on
	 * Windows).
	 */
	fun acquire(
		request: InstalledQaLaunchRequest,
		protectorFactory: () -> DataProtector = { DataProtector.platformDefault() },
	): DesktopInstanceLaunch = DesktopSingleInstance.acquire(
		applicationRoot = request.applicationRoot,
		protectorFactory = protectorFactory,
	) { canonical -> BoundDesktopDataRoot.openIsolatedQa(canonical, request.config) }
}
