/*
 * The two eye shapes a ReceiptEyeVisualSpec can take.
 */
package com.talvira.desktop

enum class ReceiptEyeShape {
    ClosedLashed,
    OpenUpperLashed,
}
