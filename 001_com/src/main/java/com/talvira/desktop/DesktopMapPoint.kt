package com.talvira.desktop

/** A point in Web Mercator world pixels at one zoom level (256 px per tile). */
internal data class DesktopMapPoint(val x: Double, val y: Double)
