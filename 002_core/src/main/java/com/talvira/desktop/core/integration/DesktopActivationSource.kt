/*
 * Lets a component register or clear the callback run on activation.
 */
package com.talvira.desktop.core.integration

interface DesktopActivationSource {
    fun setActivationHandler(handler: (() -> Unit)?)
}
