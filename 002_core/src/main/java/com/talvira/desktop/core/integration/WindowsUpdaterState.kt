package com.talvira.desktop.core.integration

data class WindowsUpdaterState(
    val currentInstalledReleaseSequence: Long,
    val currentInstalledVersion: String,
    val highestAcceptedManifestSequence: Long,
    val highestEverInstalledReleaseSequence: Long,
) {
    init {
        require(currentInstalledReleaseSequence >= 0)
        require(currentInstalledVersion.matches(VersionPattern))
        require(highestAcceptedManifestSequence >= 0)
        // Current may sit below highest-ever, e.g. 5 and 7, but never above it.
        require(highestEverInstalledReleaseSequence >= currentInstalledReleaseSequence)
    }

    companion object {
        /**
         * Full match of three numeric parts, e.g. 1.2.3; 1.2 or 1.2.3-beta fail.
         */
        private val VersionPattern = Regex("[0-9]+\\.[0-9]+\\.[0-9]+")
    }
}
