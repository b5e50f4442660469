/*
 * Two production authentication modes: normal or a capability refresh.
 */
package com.talvira.desktop.core.integration

enum class ProductionAuthenticationMode { Normal, CapabilityRefresh }
