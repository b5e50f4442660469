/*
 * Single-method interface that turns a file path into Authenticode evidence, so a lambda can
 * implement it.
 */
package com.talvira.desktop.core.integration

import java.nio.file.Path

fun interface WindowsAuthenticodeVerifier {
    fun verify(path: Path): WindowsAuthenticodeEvidence
}
