/*
 * Lists the three presence tones that a contact's presence presentation can carry.
 */
package com.talvira.desktop

enum class DesktopContactPresenceTone {
    Connected,
    InApp,
    Stale
}
