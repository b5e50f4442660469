@file:JvmName("DesktopApplicationIdentityKt")

package com.talvira.desktop

/**
 * An HRESULT is a 32-bit value; every non-negative two's-complement value
 * is a COM success code.
 */
internal fun Int.windowsHResultSucceeded(): Boolean = this >= 0
