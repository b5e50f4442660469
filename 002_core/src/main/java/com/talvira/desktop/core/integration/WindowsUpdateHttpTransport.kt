/*
 * A single-method transport that runs an update request; a lambda can implement it.
 */
package com.talvira.desktop.core.integration

internal fun interface WindowsUpdateHttpTransport {
    fun execute(request: WindowsUpdateHttpRequest): WindowsUpdateHttpResponse
}
