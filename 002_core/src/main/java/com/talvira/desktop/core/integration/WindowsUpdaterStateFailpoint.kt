/*
 * Two constants, one for each side of the watermark replace step.
 */
package com.talvira.desktop.core.integration

enum class WindowsUpdaterStateFailpoint {
    BeforeWatermarkReplace,
    AfterWatermarkReplace,
}
