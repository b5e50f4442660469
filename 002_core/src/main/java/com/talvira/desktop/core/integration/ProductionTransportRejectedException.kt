/*
 * Exception thrown when production transport input fails validation; it is an
 * IllegalStateException that carries only a message.
 */
package com.talvira.desktop.core.integration

class ProductionTransportRejectedException(message: String) : IllegalStateException(message)
