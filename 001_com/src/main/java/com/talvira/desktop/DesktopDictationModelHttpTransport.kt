/*
 * Single call point that sends a request and returns its streamed response.
 */
package com.talvira.desktop

interface DesktopDictationModelHttpTransport {
    fun execute(request: DesktopDictationModelHttpRequest): DesktopDictationModelHttpResponse
}
