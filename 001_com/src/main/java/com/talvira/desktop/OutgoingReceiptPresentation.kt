package com.talvira.desktop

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
