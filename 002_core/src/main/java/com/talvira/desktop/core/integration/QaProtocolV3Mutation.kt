/*
 * Builds deterministic identities for Protocol-3 mutation operations. Each builder validates its
 * inputs, puts them into a small JSON request and passes it to identity. identity wraps the
 * request with its kind, writes it as canonical JSON text and hashes that text with SHA-256, so
 * equal requests give equal digests. requirePersisted then checks a stored kind, ID and digest
 * against a freshly built identity. Media payloads and recovery tokens are recorded only as
 * digests, and their temporary byte arrays are zeroed.
 */
package com.talvira.desktop.core.integration

import com.talvira.desktop.core.crypto.AccountCrypto
import java.math.BigInteger
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object QaProtocolV3Mutation {
    const val CHAT_CREATE="chat.message.create"
    const val CHAT_EDIT="chat.message.edit"
    const val CHAT_DELETE="chat.message.delete"
    const val MEDIA_CREATE="chat.media.create"
    const val RECEIPTS_UPDATE="chat.receipts.update"
    const val SIGNAL_CREATE="signal.create"
    const val SIGNAL_ACKNOWLEDGE="signal.acknowledge"
    const val SIGNAL_CANCEL="signal.cancel"
    const val DEVICE_DEACTIVATE="device.deactivate"
    const val ACCOUNT_DELETE="account.delete"
    /**
     * The first character must be alphanumeric, followed by 7 to 99 more, so IDs are 8 to 100
     * characters long.
     */
    private val operationIdPattern=Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{7,99}$")
    /**
     * Matches the 64 lowercase hex characters that sha256Hex produces.
     */
    private val digestPattern=Regex("^[0-9a-f]{64}$")
    /**
     * identity rejects any kind not listed here, so a new kind constant must also be added to this
     * set.
     */
    private val kinds=setOf(
        CHAT_CREATE,
        CHAT_EDIT,
        CHAT_DELETE,
        MEDIA_CREATE,
        RECEIPTS_UPDATE,
        SIGNAL_CREATE,
        SIGNAL_ACKNOWLEDGE,
        SIGNAL_CANCEL,
        DEVICE_DEACTIVATE,
        ACCOUNT_DELETE,
    )
    /**
     * Returns the input unchanged so callers can validate inline.
     */
    fun validateOperationId(value:String):String{
        require(operationIdPattern.matches(value)){"Protocol-3 operation ID is invalid"}
        return value
    }
    /**
     * org.json's put with a null value removes the key, so a missing recipient or media ID is left
     * out of the canonical text rather than written as null.
     */
    fun chatCreate(
        operationId:String,
        ciphertext:String,
        recipientOwnerId:String?,
        mediaId:String?,
    ):QaV3OperationIdentity =identity(
        CHAT_CREATE,
        operationId,
        JSONObject()
            .put("ciphertext",ciphertext)
            .put("media_id",mediaId)
            .put("recipient_owner_id",recipientOwnerId),
    )
    fun chatEdit(
        operationId:String,
        messageId:String,
        ciphertext:String,
        expectedUpdatedAt:String,
    ):QaV3OperationIdentity =identity(
        CHAT_EDIT,
        operationId,
        JSONObject()
            .put("ciphertext",ciphertext)
            .put("expected_updated_at",validateExpectedUpdatedAt(expectedUpdatedAt))
            .put("message_id",messageId),
    )
    fun chatDelete(
        operationId:String,
        messageId:String,
        expectedUpdatedAt:String,
    ):QaV3OperationIdentity =identity(
        CHAT_DELETE,
        operationId,
        JSONObject()
            .put("expected_updated_at",validateExpectedUpdatedAt(expectedUpdatedAt))
            .put("message_id",messageId),
    )

    // Canonical UTC instant only: no surrounding whitespace and no offsets other than Z.
    private val canonicalUtcInstant = Regex(
        "^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:\\.[0-9]{1,9})?Z$",
    )

    /**
     * Accepts the literal "none" or a UTC instant ending in Z. The regex only checks shape, so
     * Instant.parse then rejects values like month 13 that still fit the pattern.
     */
    fun validateExpectedUpdatedAt(value: String): String {
        require(value == "none" || canonicalUtcInstant.matches(value)) {
            "Message mutation precondition is invalid"
        }
        if (value != "none") {
            runCatching { Instant.parse(value) }.getOrElse {
                throw IllegalArgumentException("Message mutation precondition is invalid")
            }
        }
        return value
    }
    fun mediaCreate(
        operationId:String,
        recipientOwnerId:String,
        mimeType:String,
        durationSeconds:Int?,
        encryptedPayloadBase64:String,
    ):QaV3OperationIdentity{
        // The basic decoder rejects characters outside the standard alphabet, and its
        // IllegalArgumentException is rethrown with a clearer message.
        val decodedBytes=try{Base64.getDecoder().decode(encryptedPayloadBase64)}catch(error:IllegalArgumentException){
            throw IllegalArgumentException("Encrypted media payload is not strict base64",error)
        }
        require(decodedBytes.isNotEmpty()){"Encrypted media payload is empty"}
        val size=decodedBytes.size
        // Only the size and digest go into the request. The finally block wipes the decoded bytes
        // even if hashing throws.
        val digest=try{sha256Hex(decodedBytes)}finally{decodedBytes.fill(0)}
        return identity(
            MEDIA_CREATE,
            operationId,
            JSONObject()
                .put("duration_seconds",durationSeconds)
                .put("encrypted_payload_sha256",digest)
                .put("encrypted_payload_size",size)
                .put("mime_type",mimeType.trim().lowercase(Locale.ROOT))
                .put("recipient_owner_id",recipientOwnerId),
        )
    }
    fun receipts(
        operationId:String,
        state:QaReceiptState,
        messageIds:Collection<String>,
    ):QaV3OperationIdentity{
        // The sorted set drops duplicates and fixes the order, so ["b","a","b"] becomes ["a","b"].
        // The 1 to 200 limit is checked after deduplication.
        val normalizedIds=messageIds.toSortedSet().toList()
        require(normalizedIds.isNotEmpty()&&normalizedIds.size<=200){"Protocol-3 receipt batch size is invalid"}
        return identity(
            RECEIPTS_UPDATE,
            operationId,
            JSONObject()
                .put("message_ids",JSONArray(normalizedIds))
                .put("state",state.wireValue),
        )
    }
    fun signalCreate(operationId:String,recipientOwnerId:String?,type:String):QaV3OperationIdentity =identity(SIGNAL_CREATE,operationId,JSONObject().put("recipient_owner_id",recipientOwnerId).put("type",type))
    fun signalAcknowledge(operationId:String,signalId:String):QaV3OperationIdentity =identity(SIGNAL_ACKNOWLEDGE,operationId,JSONObject().put("signal_id",signalId))
    fun signalCancel(operationId:String,signalId:String):QaV3OperationIdentity =identity(SIGNAL_CANCEL,operationId,JSONObject().put("signal_id",signalId))
    /**
     * With an empty request, the digest depends only on the kind.
     */
    fun deviceDeactivate(operationId:String):QaV3OperationIdentity =identity(DEVICE_DEACTIVATE,operationId,JSONObject())
    fun accountDelete(operationId:String,nickname:String,recoveryAuthToken:String):QaV3OperationIdentity{
        val tokenBytes=recoveryAuthToken.toByteArray(Charsets.UTF_8)
        // Only the SHA-256 of the token's UTF-8 bytes is recorded, and that byte copy is zeroed
        // afterwards.
        val digest=try{sha256Hex(tokenBytes)}finally{tokenBytes.fill(0)}
        return identity(
            ACCOUNT_DELETE,
            operationId,
            JSONObject()
                .put("nickname",AccountCrypto.normalizedNickname(nickname))
                .put("recovery_auth_token_sha256",digest),
        )
    }

    /**
     * The prefix is 3 to 51 characters, and the first 32 hex characters of the digest are
     * appended. For example, "abc" gives a 36-character ID, and any valid prefix stays within the
     * 8 to 100 limit.
     */
    fun stableOperationId(prefix: String, stableValue: String): String {
        require(Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{2,50}$").matches(prefix))
        val bytes = stableValue.toByteArray(Charsets.UTF_8)
        val digest = try { sha256Hex(bytes).take(32) } finally { bytes.fill(0) }
        return validateOperationId("$prefix-$digest")
    }

    /**
     * The wrapper keys sort as "operation_kind" before "request". The digest covers the whole
     * canonical text, not the request alone.
     */
    fun identity(kind:String,operationId:String,semanticRequest:JSONObject):QaV3OperationIdentity{
        require(kind in kinds){"Unknown Protocol-3 operation kind"}
        validateOperationId(operationId)
        val canonical=canonical(JSONObject().put("operation_kind",kind).put("request",semanticRequest))
        return QaV3OperationIdentity(kind,operationId,canonical,sha256Hex(canonical.toByteArray(Charsets.UTF_8)))
    }
    /**
     * An uppercase digest fails the pattern even if it has the same value. The bytes are compared
     * with MessageDigest.isEqual.
     */
    fun requirePersisted(actualKind:String,actualOperationId:String,actualDigest:String,expected:QaV3OperationIdentity){
        require(actualKind==expected.kind){"Stored Protocol-3 operation kind is inconsistent"}
        require(actualOperationId==expected.operationId){"Stored Protocol-3 operation ID is inconsistent"}
        require(digestPattern.matches(actualDigest)&&MessageDigest.isEqual(actualDigest.toByteArray(Charsets.US_ASCII),expected.digestSha256.toByteArray(Charsets.US_ASCII))){"Stored Protocol-3 semantic digest is inconsistent"}
    }
    // Deterministic JSON text: object keys sorted, no whitespace.
    private fun canonical(value:Any?):String=when(value){
        // Keys sort by natural String order. Integer types print with toString and other numbers
        // go through numberToString. Any other value type throws, so builders may only put types
        // handled here.
        null,JSONObject.NULL->"null"
        is JSONObject->value.keys().asSequence().sorted().joinToString(",","{","}"){ key->
            JSONObject.quote(key)+":"+canonical(value.get(key))
        }
        is JSONArray->(0 until value.length()).joinToString(",","[","]"){ canonical(value.get(it)) }
        is String->JSONObject.quote(value)
        is Boolean->value.toString()
        is Byte,is Short,is Int,is Long,is BigInteger->value.toString()
        is Number->JSONObject.numberToString(value)
        else->throw IllegalArgumentException("Unsupported canonical JSON value: ${value::class.java.name}")
    }
    /**
     * Masking each byte with 255 stops negative bytes from sign-extending, so each byte gives
     * exactly two lowercase hex digits.
     */
    private fun sha256Hex(bytes:ByteArray):String=MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(""){ String.format("%02x",it.toInt()and 255) }
}
