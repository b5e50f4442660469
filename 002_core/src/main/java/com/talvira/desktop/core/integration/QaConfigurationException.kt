/*
 * An IllegalArgumentException subtype carrying only a message, so a handler for
 * IllegalArgumentException also catches it.
 */
package com.talvira.desktop.core.integration

class QaConfigurationException(message: String) : IllegalArgumentException(message)
