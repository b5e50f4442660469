/*
 * The three states a realtime connection can report.
 */
package com.talvira.desktop.core

enum class RealtimeState { Disconnected, Connecting, Connected }
