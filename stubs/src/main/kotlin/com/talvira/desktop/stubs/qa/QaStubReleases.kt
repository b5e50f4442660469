// Stand-in for the isolated-QA server (not the real server): the signed dictation model catalog
// and the signed Windows updater manifest with their artifacts, served by QaStubServer.
// Both are off (manifest 404) until a signing key is configured: in tests through
// `QaStubServer.dictation` / `QaStubServer.updater`, on the command line with
//   --dictation-key-id ID --dictation-key FILE [--dictation-sequence N]
//   --updater-key-id ID --updater-key FILE --updater-msi FILE [--updater-version X.Y.Z]
//       [--updater-release-sequence N] [--updater-manifest-sequence N]
// where FILE is an Ed25519 PKCS#8 private key (DER or PEM), e.g. from
// `openssl genpkey -algorithm ed25519 -out key.pem`; `openssl pkey -in key.pem -pubout -outform DER`
// gives the X.509 public key a test trusts. The app keeps its shipped trust keys, so only tests
// that inject the matching public key accept these manifests.
package com.talvira.desktop.stubs.qa

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** An Ed25519 signing key; [publicKeyX509] is known only for generated keys. */
class QaStubSigningKey(val keyId: String, private val privateKey: PrivateKey, val publicKeyX509: ByteArray? = null) {
    fun sign(bytes: ByteArray): ByteArray =
        Signature.getInstance("Ed25519").run { initSign(privateKey); update(bytes); sign() }

    companion object {
        fun generate(keyId: String): QaStubSigningKey {
            val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
            return QaStubSigningKey(keyId, pair.private, pair.public.encoded)
        }

        /** Reads a PKCS#8 private key, DER or PEM. */
        fun load(keyId: String, file: Path): QaStubSigningKey {
            val raw = Files.readAllBytes(file)
            val text = String(raw, Charsets.US_ASCII)
            val der = if (text.contains("-----BEGIN")) {
                Base64.getMimeDecoder().decode(text.substringAfter("-----").substringAfter("-----").substringBefore("-----END"))
            } else {
                raw
            }
            return QaStubSigningKey(keyId, KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(der)))
        }
    }
}

/** RFC 8785 (JCS) text of maps, lists, strings, integers and booleans. */
internal fun canonicalJson(value: Any?): String = when (value) {
    null -> "null"
    is String -> canonicalString(value)
    is Boolean, is Int, is Long -> value.toString()
    is Map<*, *> -> value.entries.sortedBy { it.key as String }
        .joinToString(",", "{", "}") { canonicalString(it.key as String) + ":" + canonicalJson(it.value) }
    is List<*> -> value.joinToString(",", "[", "]") { canonicalJson(it) }
    else -> error("Unsupported canonical JSON value")
}

private fun canonicalString(value: String): String = buildString {
    append('"')
    value.forEach { char ->
        when (char) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> if (char < ' ') append("\\u%04x".format(char.code)) else append(char)
        }
    }
    append('"')
}

internal fun upperSha256(bytes: ByteArray): String = sha256Hex(bytes).uppercase()

/** The signed wrapper both clients read: manifest bytes plus a detached Ed25519 signature. */
internal fun signedWrapper(key: QaStubSigningKey, manifest: Map<String, Any>): ByteArray {
    val bytes = canonicalJson(manifest).toByteArray(Charsets.UTF_8)
    return canonicalJson(
        mapOf(
            "schema_version" to 1,
            "key_id" to key.keyId,
            "canonical_manifest_base64" to Base64.getEncoder().encodeToString(bytes),
            "detached_signature_base64" to Base64.getEncoder().encodeToString(key.sign(bytes)),
        ),
    ).toByteArray(Charsets.UTF_8)
}

private fun utcSeconds(instant: Instant) = instant.truncatedTo(ChronoUnit.SECONDS).toString()

/** The RU and EN dictation model catalog; archives default to small placeholder zips. */
class QaStubDictationCatalog(
    val key: QaStubSigningKey,
    val sequence: Long = 1,
    archives: Map<String, ByteArray> = MODELS.associate { it.first to placeholderModelZip(it.first) },
) {
    class Archive(val modelId: String, val bytes: ByteArray) {
        val sha256 = upperSha256(bytes)
        val fileName = "$modelId.zip"
    }

    val archives: Map<String, Archive> = MODELS.associate { (id, _) -> id to Archive(id, archives.getValue(id)) }

    /** Built once, so the same sequence always serves the same bytes. */
    val wrapper: ByteArray = Instant.now().let { now ->
        signedWrapper(
            key,
            mapOf(
                "application_id" to "com.talvira.desktop",
                "architecture" to "x64",
                "canonical_serialization" to "RFC8785",
                "catalog_sequence" to sequence,
                "published_at_utc" to utcSeconds(now.minusSeconds(60)),
                "expires_at_utc" to utcSeconds(now.plus(30, ChronoUnit.DAYS)),
                "manifest_signing_algorithm" to "Ed25519",
                "manifest_signing_key_id" to key.keyId,
                "platform" to "windows",
                "schema_version" to 1,
                "models" to MODELS.map { (id, language) ->
                    val archive = this.archives.getValue(id)
                    val (entries, expanded) = zipShape(archive.bytes)
                    mapOf(
                        "language" to language,
                        "model_id" to id,
                        "model_version" to id.substringAfterLast('-'),
                        "archive" to mapOf(
                            "byte_length" to archive.bytes.size.toLong(),
                            "content_type" to "application/zip",
                            "expanded_byte_length" to maxOf(1L, expanded),
                            "file_name" to archive.fileName,
                            "maximum_entries" to entries,
                            "root_directory" to id,
                            "sha256" to archive.sha256,
                            "url" to "https://service.example/v1/app/desktop/dictation-models/artifacts/${archive.fileName}",
                        ),
                    )
                },
            ),
        )
    }

    val etag = "\"${upperSha256(wrapper)}\""

    companion object {
        val MODELS = listOf("vosk-model-small-ru-0.22" to "ru", "vosk-model-small-en-us-0.15" to "en")

        /** The file layout the app accepts for a Vosk model, with placeholder contents. */
        fun placeholderModelZip(modelId: String): ByteArray {
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                listOf("am/final.mdl", "conf/model.conf", "graph/HCLr.fst", "graph/Gr.fst").forEach { name ->
                    zip.putNextEntry(ZipEntry("$modelId/$name").apply { lastModifiedTime = FileTime.fromMillis(1_600_000_000_000) })
                    zip.write("placeholder $name for $modelId\n".toByteArray())
                    zip.closeEntry()
                }
            }
            return out.toByteArray()
        }

        private fun zipShape(bytes: ByteArray): Pair<Int, Long> {
            var entries = 0
            var expanded = 0L
            java.util.zip.ZipInputStream(bytes.inputStream()).use { zip ->
                while (zip.nextEntry != null) {
                    entries += 1
                    expanded += zip.readAllBytes().size
                }
            }
            return entries to expanded
        }
    }
}

/** One signed Windows update offer (manifest schema 2) with its MSI artifact. */
class QaStubUpdaterRelease(
    val key: QaStubSigningKey,
    val msiBytes: ByteArray,
    val manifestSequence: Long = 1,
    val targetReleaseSequence: Long = 2,
    val targetVersion: String = "0.2.0",
    val minimumInstalledReleaseSequence: Long = 1,
    val fileName: String = "TalviRa-$targetVersion-x64.msi",
    val msiProductCode: String = "{11111111-2222-3333-4444-555555555555}",
    val msiUpgradeCode: String = "{66666666-7777-8888-9999-AAAAAAAAAAAA}",
    val msiProductVersion: String = targetVersion,
    val publisherSubject: String = "CN=TalviRa QA",
) {
    val sha256 = upperSha256(msiBytes)
    private val publishedAt = Instant.now().minusSeconds(60)
    private val wrappers = HashMap<String, ByteArray>()

    /** The wrapper whose artifact URL is [artifactUrl]; the same URL always gets the same bytes. */
    @Synchronized
    fun wrapper(artifactUrl: String): ByteArray = wrappers.getOrPut(artifactUrl) {
        signedWrapper(
            key,
            mapOf(
                "schema_version" to 2,
                "manifest_sequence" to manifestSequence,
                "target_release_sequence" to targetReleaseSequence,
                "target_version" to targetVersion,
                "minimum_installed_release_sequence" to minimumInstalledReleaseSequence,
                "published_at_utc" to utcSeconds(publishedAt),
                "expires_at_utc" to utcSeconds(publishedAt.plus(30, ChronoUnit.DAYS)),
                "signing_key_id" to key.keyId,
                "publisher_subject" to publisherSubject,
                "publisher_certificate_sha256" to upperSha256(publisherSubject.toByteArray()),
                "authenticode_policy" to "not_required",
                "install_mode" to "interactive_msi",
                "user_consent_required" to true,
                "artifact" to mapOf(
                    "url" to artifactUrl,
                    "file_name" to fileName,
                    "byte_length" to msiBytes.size.toLong(),
                    "sha256" to sha256,
                    "content_type" to "application/x-msi",
                    "msi_architecture" to "x64",
                    "msi_product_code" to msiProductCode,
                    "msi_upgrade_code" to msiUpgradeCode,
                    "msi_product_version" to msiProductVersion,
                    "msi_remove_existing_products_sequence" to 1401,
                ),
            ),
        )
    }
}
