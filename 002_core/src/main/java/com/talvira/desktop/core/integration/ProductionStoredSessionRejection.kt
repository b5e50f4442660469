/*
 * The reasons a stored session is rejected, one for each check in the policy.
 */
package com.talvira.desktop.core.integration

enum class ProductionStoredSessionRejection {
    MissingStorageBinding,
    Protocol3Required,
    StorageBindingMismatch,
}
