/*
 * Signal from a sender owner, with optional recipient, acknowledge and cancel timestamps.
 */
package com.talvira.desktop.core.integration

data class QaSignal(val id: String, val type: String, val senderOwnerId: String, val recipientOwnerId: String?, val acknowledgedAt: String?, val canceledAt: String?, val createdAt: String? = null)
