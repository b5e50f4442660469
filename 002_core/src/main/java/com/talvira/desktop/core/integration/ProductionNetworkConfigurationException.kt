/*
 * Raised by ProductionNetworkConfig when a production path or URI falls outside the allowed
 * endpoints.
 */
package com.talvira.desktop.core.integration

class ProductionNetworkConfigurationException(message: String) : IllegalArgumentException(message)
