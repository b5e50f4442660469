/*
 * Signals that production API networking is switched off; thrown by
 * ProductionProtocolV3Policy.requireNetworkActivation.
 */
package com.talvira.desktop.core.integration

class ProductionNetworkActivationBlockedException : IllegalStateException(
    "Production API networking remains disabled until the coordinated activation gate is accepted",
)
