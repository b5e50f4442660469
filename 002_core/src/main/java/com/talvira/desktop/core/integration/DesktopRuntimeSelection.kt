/*
 * Records which runtime channel the app runs on; QA config is present only for isolated QA, and
 * instances come only from product() or isolatedQa().
 */
package com.talvira.desktop.core.integration

/** Production cannot later be redirected to QA. */
internal class DesktopRuntimeSelection private constructor(
    val channel: DesktopRuntimeChannel,
    val qaConfig: IsolatedQaConfig?,
) {
    val productNetworkActivated: Boolean get() = channel == DesktopRuntimeChannel.ProductionV3

    val enrollmentEnabled: Boolean
        get() = when (channel) {
            // productNetworkActivated is true for this channel, so both channels enable
            // enrollment.
            DesktopRuntimeChannel.ProductionV3 -> productNetworkActivated
            DesktopRuntimeChannel.IsolatedQa -> true
        }

    /**
     * Throws IllegalStateException on production; on QA the config is non-null by construction.
     */
    fun requireQaConfig(): IsolatedQaConfig {
        check(channel == DesktopRuntimeChannel.IsolatedQa) { "Runtime selection is not isolated QA" }
        return checkNotNull(qaConfig)
    }

    companion object {
        fun product(): DesktopRuntimeSelection =
            DesktopRuntimeSelection(DesktopRuntimeChannel.ProductionV3, null)

        fun isolatedQa(config: IsolatedQaConfig): DesktopRuntimeSelection =
            DesktopRuntimeSelection(DesktopRuntimeChannel.IsolatedQa, config)
    }
}
