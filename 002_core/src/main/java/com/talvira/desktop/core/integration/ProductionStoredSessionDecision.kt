/*
 * The result of evaluating stored session metadata: the single Accepted value, or Rejected with
 * its reason.
 */
package com.talvira.desktop.core.integration

sealed interface ProductionStoredSessionDecision {
    object Accepted : ProductionStoredSessionDecision

    data class Rejected(
        val reason: ProductionStoredSessionRejection,
    ) : ProductionStoredSessionDecision
}
