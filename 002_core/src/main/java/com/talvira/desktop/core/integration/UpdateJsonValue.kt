/*
 * Closed tree of parsed JSON values. Numbers keep their raw text, so no precision is lost to
 * conversion, and NullValue is a single shared object.
 */
package com.talvira.desktop.core.integration

sealed interface UpdateJsonValue {
    data class ObjectValue(val values: Map<String, UpdateJsonValue>) : UpdateJsonValue
    data class ArrayValue(val values: List<UpdateJsonValue>) : UpdateJsonValue
    data class StringValue(val value: String) : UpdateJsonValue
    data class NumberValue(val raw: String) : UpdateJsonValue
    data class BooleanValue(val value: Boolean) : UpdateJsonValue
    data object NullValue : UpdateJsonValue
}
