/*
 * Internal single-method interface that reads a WindowsMsiIdentity from the MSI file at a path.
 */
package com.talvira.desktop.core.integration

import java.nio.file.Path

internal fun interface WindowsMsiIdentityInspector {
    fun inspect(path: Path): WindowsMsiIdentity
}
