/*
 * Holds a latitude and longitude pair as doubles, without range checks.
 */
package com.talvira.desktop

internal data class DesktopGeoPoint(val latitude: Double, val longitude: Double)
