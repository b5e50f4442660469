/*
 * Holds a text paired with a Double confidence value.
 */
package com.talvira.desktop

internal data class VoskCandidate(val text: String, val confidence: Double)
