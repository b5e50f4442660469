/*
 * Names the points just before and after the prepare-replace and claim-replace steps of a handoff.
 */
package com.talvira.desktop.core.integration

internal enum class WindowsUpdateHandoffFailpoint {
    BeforePrepareReplace,
    AfterPrepareReplace,
    BeforeClaimReplace,
    AfterClaimReplace,
}
