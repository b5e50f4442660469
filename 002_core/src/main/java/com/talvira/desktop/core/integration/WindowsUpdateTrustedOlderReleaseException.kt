/*
 * An argument exception with a fixed message, for an update target older than the installed
 * release.
 */
package com.talvira.desktop.core.integration

class WindowsUpdateTrustedOlderReleaseException :
    IllegalArgumentException("Trusted updater target is older than the installed release")
