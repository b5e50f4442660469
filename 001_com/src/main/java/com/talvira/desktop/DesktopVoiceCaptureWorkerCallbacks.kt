/*
 * Declares an empty marker interface with no members.
 */
package com.talvira.desktop

internal interface DesktopVoiceCaptureWorkerCallbacks
