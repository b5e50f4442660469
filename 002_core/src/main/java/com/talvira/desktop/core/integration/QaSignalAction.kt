/*
 * Lists three signal actions: creating, acknowledging and canceling one.
 */
package com.talvira.desktop.core.integration

enum class QaSignalAction { Create, Acknowledge, Cancel }
