/*
 * Production capability state: either current or needing a refresh.
 */
package com.talvira.desktop.core.integration

enum class ProductionCapabilityFreshness { Current, RefreshRequired }
