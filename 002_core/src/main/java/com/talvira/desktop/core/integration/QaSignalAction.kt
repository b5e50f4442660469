package com.talvira.desktop.core.integration

/**
 * Actions that can be applied to a QaSignal.
 */
internal enum class QaSignalAction { Create, Acknowledge, Cancel }
