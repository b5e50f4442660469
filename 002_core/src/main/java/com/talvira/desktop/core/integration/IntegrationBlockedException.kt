/*
 * Thrown when a blocked integration feature is used; the message names the feature.
 */
package com.talvira.desktop.core.integration

public class IntegrationBlockedException(
    feature: BlockedIntegrationFeature,
) : IllegalStateException(
    "$feature is blocked until server migration and cross-client compatibility gates pass",
)
