/*
 * Outcomes an activation attempt reports back to its caller.
 */
package com.talvira.desktop.core.integration

enum class DesktopActivationResult { Delivered, OwnerUnavailable, AuthenticationRejected }
