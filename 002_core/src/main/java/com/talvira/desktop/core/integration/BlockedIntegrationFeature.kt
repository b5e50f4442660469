package com.talvira.desktop.core.integration

/**
 * Features held back by Phase2IntegrationGate, one per gate flag.
 */
enum class BlockedIntegrationFeature {
    SignOut,
    Enrollment,
    NetworkActivation,
}
