package com.talvira.desktop.core.integration

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

internal object QaApiClientFullSyncLocationParser : FunctionReferenceImpl(1, Class.forName("com.talvira.desktop.core.integration.QaLocationJsonKt"), "parseQaLocation", "parseQaLocation(Lorg/json/JSONObject;)Lcom/talvira/desktop/core/integration/QaLocationSnapshot;", 1), Function1<JSONObject, QaLocationSnapshot?> {
    /**
     * The declared return type is non-null, so every parsed object yields a snapshot from
     * parseQaLocation.
     */
    override fun invoke(p0: JSONObject): QaLocationSnapshot {
        return parseQaLocation(p0)
    }
}
