/*
 * IllegalStateException with a fixed message: capability refresh must come before authenticated
 * sync.
 */
package com.talvira.desktop.core.integration

class ProductionCapabilityRefreshRequiredException :
    IllegalStateException("Production Desktop capability refresh is required before authenticated sync")
