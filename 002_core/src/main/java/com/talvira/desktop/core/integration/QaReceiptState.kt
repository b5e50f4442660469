/*
 * Receipt kinds, each carrying the lowercase string used on the wire.
 */
package com.talvira.desktop.core.integration

enum class QaReceiptState(val wireValue: String) { Delivered("delivered"), Read("read"), Listened("listened") }
