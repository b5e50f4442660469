package com.talvira.desktop.core.integration

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

internal object QaApiClientDeltaSyncContactParser : FunctionReferenceImpl(1, Class.forName("com.talvira.desktop.core.integration.QaPresenceJsonKt"), "parseQaContact", "parseQaContact(Lorg/json/JSONObject;)Lcom/talvira/desktop/core/integration/QaContact;", 1), Function1<JSONObject, QaContact?> {
    override fun invoke(p0: JSONObject): QaContact? {
        // Delegates to parseQaContact, so a null result for an unusable contact object reaches the
        // caller unchanged.
        return parseQaContact(p0)
    }
}
