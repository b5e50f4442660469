package com.talvira.desktop

import com.talvira.desktop.core.integration.QaConversationEntry

data class OutgoingReceiptPresentation(
    val serverAccepted: Boolean,
    val recipientDeviceReceived: Boolean,
    val read: Boolean,
) {
    /**
     * Always three clauses in fixed order (server, recipient device, read), one per flag, joined
     * by "; ".
     */
    val contentDescription: String = listOf(
        if (serverAccepted) "Принято сервером" else "Ожидает подтверждения сервера",
        if (recipientDeviceReceived) {
            "Компьютер + стрелка вниз: получено устройством адресата"
        } else {
            "Компьютер + стрелка вниз: ожидает получения устройством адресата"
        },
        if (read) "Прочитано" else "Не прочитано",
    ).joinToString("; ")
}

/**
 * Not pending means the server accepted it; any delivered, read or listened time means the
 * recipient's device has it, and read or listened means it was seen.
 */
internal fun outgoingReceiptPresentation(message: QaConversationEntry): OutgoingReceiptPresentation =
    OutgoingReceiptPresentation(
        serverAccepted = !message.pending,
        recipientDeviceReceived = message.deliveredAt != null || message.readAt != null || message.listenedAt != null,
        read = message.readAt != null || message.listenedAt != null,
    )
