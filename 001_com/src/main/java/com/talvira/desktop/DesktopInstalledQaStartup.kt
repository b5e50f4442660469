/*
 * Chooses the desktop startup mode from the command-line arguments. No arguments start the normal
 * product, and exactly "--autostart" starts the autostart variant. A pair of
 * "--installed-qa-ticket" and a path has the verifier consume that ticket, and the result becomes
 * the isolated QA mode. Any other argument list throws.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.DesktopSingleInstance
import com.talvira.desktop.core.integration.InstalledQaLaunchIdentity
import com.talvira.desktop.core.integration.InstalledQaLaunchTicketVerifier
import java.nio.file.Path

internal fun selectDesktopStartupMode(
    arguments: Array<String>,
    verifier: InstalledQaLaunchTicketVerifier = InstalledQaLaunchTrust.verifier(),
    identity: DesktopPackageIdentity = DesktopApplicationIdentity.current,
    productionApplicationRoot: Path = DesktopSingleInstance.defaultDataDirectory(),
): DesktopStartupMode {
    if (arguments.isEmpty()) return DesktopStartupMode.Product
    if (arguments.contentEquals(arrayOf("--autostart"))) {
        return DesktopStartupMode.ProductAutostart
    }
    // For example, the flag without a path, or with any extra argument, throws.
    if (
        arguments.size != 2 ||
        arguments[0] != "--installed-qa-ticket"
    ) {
        throw IllegalArgumentException("Unsupported Desktop startup arguments")
    }
    // The expected identity is built from the current package identity's id, version and release
    // sequence.
    val request = verifier.consume(
        ticketPath = Path.of(arguments[1]),
        expectedIdentity = InstalledQaLaunchIdentity(
            applicationId = identity.applicationId,
            packageVersion = identity.packageVersion,
            releaseSequence = identity.releaseSequence,
        ),
        productionApplicationRoot = productionApplicationRoot,
    )
    return DesktopStartupMode.InstalledIsolatedQa(request)
}
