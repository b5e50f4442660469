package com.talvira.desktop.core.integration

class DesktopDataRootException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
