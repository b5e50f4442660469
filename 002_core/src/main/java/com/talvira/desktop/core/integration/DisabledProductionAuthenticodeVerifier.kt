package com.talvira.desktop.core.integration

import java.nio.file.Path

object DisabledProductionAuthenticodeVerifier : WindowsAuthenticodeVerifier {
    /**
     * Always throws IllegalStateException, so no schema 1 artifact passes without an injected
     * verifier.
     */
    override fun verify(path: Path): WindowsAuthenticodeEvidence {
        error("Authenticode verification is disabled for this updater authority")
    }
}
