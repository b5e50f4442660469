/*
 * Enumerates client platforms; Windows desktop is its only value.
 */
package com.talvira.desktop.core

enum class ClientPlatform {
    WindowsDesktop,
}
