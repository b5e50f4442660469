/*
 * Signals a rejected production session, as an IllegalStateException carrying only a message.
 */
package com.talvira.desktop.core.integration

class ProductionSessionRejectedException(
    message: String,
) : IllegalStateException(message)
