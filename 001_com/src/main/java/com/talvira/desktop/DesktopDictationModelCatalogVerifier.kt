/*
 * Turns a signed JSON wrapper into a validated dictation model catalog and rejects any input that
 * departs from one fixed shape. verify parses the wrapper, matches its key id against the injected
 * trust key, decodes the manifest and detached signature, and checks the Ed25519 signature over
 * the raw manifest bytes before it parses them. The manifest fields, the validity window and both
 * model entries are then compared with the companion constants, and artifact URLs are pinned to
 * the production authority and path. The injected clock decides whether the catalog is current,
 * and the result carries a SHA-256 of the signed bytes.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.ProductionNetworkConfig
import com.talvira.desktop.core.integration.WindowsUpdateCanonicalJson
import java.net.URI
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Clock
import java.time.Duration
import java.util.Base64

/**
 * Holds no state beyond its two constructor values, so one instance can check any number of
 * wrappers; passing a fixed Clock makes the time checks repeatable.
 */
internal class DesktopDictationModelCatalogVerifier(
    private val trustKey: DesktopDictationModelTrustKey = productionTrustKey(),
    private val clock: Clock = Clock.systemUTC(),
) {
    /**
     * Each check throws on failure, so a catalog is returned only when every check has passed.
     */
    fun verify(wrapperUtf8: ByteArray): DesktopDictationModelCatalog {
        // Base64 turns the largest allowed manifest of 32,768 bytes into 43,692 characters, which
        // fits under the 65,536-byte wrapper cap with room for the other fields.
        val wrapper = WindowsUpdateCanonicalJson.parse(wrapperUtf8, MAX_WRAPPER_BYTES)
            .asObject("dictation model wrapper")
        // The accepted top-level fields are fixed by WRAPPER_KEYS, so adding a field to the
        // wrapper format means updating that set.
        wrapper.requireExactKeys(WRAPPER_KEYS)
        require(wrapper.requiredLong("schema_version") == 1L) {
            "Unknown model wrapper schema"
        }
        val keyId = wrapper.requiredString(
            name = "key_id",
            maximumLength = 96
        )
        // The key id is compared before any key or signature work, so a wrapper naming another key
        // fails early.
        require(keyId == trustKey.keyId) {
            "Unknown model catalog trust key"
        }
        val manifest = wrapper.requiredCanonicalBase64(
            name = "canonical_manifest_base64",
            maximumBytes = MAX_CANONICAL_BYTES
        )
        // The 128-byte cap only bounds decoding; the exact-length check below enforces the 64
        // bytes that every Ed25519 signature has.
        val signature = wrapper.requiredCanonicalBase64(
            name = "detached_signature_base64",
            maximumBytes = 128
        )
        require(signature.size == 64) {
            "Invalid model catalog signature length"
        }
        // The signature covers the exact manifest bytes, checked before any parsing of them.
        verifyEd25519(trustKey.publicKeyX509, manifest, signature)

        // Parsing happens only after the signature has passed, so unsigned content never reaches
        // the JSON parser.
        val parsed = WindowsUpdateCanonicalJson.parse(manifest, MAX_CANONICAL_BYTES)
        // Re-encoding the parsed manifest and demanding byte equality means only one encoding of a
        // given catalog passes. Whitespace, key order and number spellings cannot vary, so the
        // canonicalSha256 returned below identifies the content.
        require(manifest.contentEquals(WindowsUpdateCanonicalJson.canonicalBytes(parsed))) {
            "Signed model catalog is not exact RFC8785/JCS bytes"
        }
        val canonicalValue = parsed.asObject("signed dictation model catalog")
        canonicalValue.requireExactKeys(CATALOG_KEYS)
        require(canonicalValue.requiredLong("schema_version") == 1L) {
            "Unknown model catalog schema"
        }
        require(
            canonicalValue.requiredString(
                "canonical_serialization",
                maximumLength = 16
            ) == "RFC8785"
        )
        require(
            canonicalValue.requiredString(
                "manifest_signing_algorithm",
                maximumLength = 16
            ) == "Ed25519"
        )
        // The signed manifest must name the same key id as the unsigned wrapper, which ties the
        // wrapper's claim to signed content.
        require(
            canonicalValue.requiredString(
                "manifest_signing_key_id",
                maximumLength = 96
            ) == keyId
        )
        require(
            canonicalValue.requiredString(
                "application_id",
                maximumLength = 96
            ) == REQUIRED_APPLICATION_ID
        )
        require(
            canonicalValue.requiredString(
                "platform",
                maximumLength = 16
            ) == "windows"
        )
        require(
            canonicalValue.requiredString(
                "architecture",
                maximumLength = 16
            ) == "x64"
        )

        val sequence = canonicalValue.requiredLong("catalog_sequence")
        // Zero and negative sequences are rejected; the value is passed through unchanged in the
        // returned catalog.
        require(sequence > 0L) {
            "Model catalog sequence must be positive"
        }
        val publishedAt = canonicalValue.requiredCanonicalUtcInstant("published_at_utc")
        val expiresAt = canonicalValue.requiredCanonicalUtcInstant("expires_at_utc")
        require(expiresAt.isAfter(publishedAt)) {
            "Model catalog validity interval must be positive"
        }
        // A window of exactly 366 days passes, while 366 days plus one second fails.
        require(Duration.between(publishedAt, expiresAt) <= Duration.ofDays(366)) {
            "Model catalog validity interval exceeds 366 days"
        }
        val now = clock.instant()
        // The interval is half-open: a clock reading equal to publishedAt is accepted and one
        // equal to expiresAt is rejected.
        require(!now.isBefore(publishedAt)) {
            "Model catalog is not active yet"
        }
        require(now.isBefore(expiresAt)) {
            "Model catalog has expired"
        }

        val modelNodes = canonicalValue.requiredArray("models").values
        // The count must equal EXPECTED_MODELS.size, which is two, before the entries are matched
        // by index.
        require(modelNodes.size == EXPECTED_MODELS.size) {
            "Model catalog must contain exactly RU and EN"
        }
        // Each catalog entry is matched against the expected model at the same position.
        val models = modelNodes.mapIndexed { index, item ->
            val expected = EXPECTED_MODELS[index]
            val model = item.asObject("dictation model")
            model.requireExactKeys(MODEL_KEYS)
            require(
                model.requiredString("language", maximumLength = 8) ==
                    expected.languageCode
            )
            require(
                model.requiredString("model_id", maximumLength = 96) ==
                    expected.modelId
            )
            require(
                model.requiredString("model_version", maximumLength = 32) ==
                    expected.version
            )
            // Archive fields are checked against ARCHIVE_KEYS in the same way as the outer
            // objects.
            val artifact = model.requiredObject("archive")
            artifact.requireExactKeys(ARCHIVE_KEYS)
            val fileName = artifact.requiredString("file_name", maximumLength = 192)
            require(fileName == expected.fileName) {
                "Unexpected model archive name"
            }
            require(
                artifact.requiredString("content_type", maximumLength = 64) ==
                    CONTENT_TYPE
            )
            val root = artifact.requiredString("root_directory", maximumLength = 128)
            // The archive's root directory must be the model id itself, so the extracted folder
            // name is fixed by the expected entry rather than chosen by the catalog.
            require(root == expected.modelId) {
                "Unexpected model archive root"
            }
            val byteLength = artifact.requiredLong("byte_length")
            // An empty archive is rejected, and anything above 268,435,456 bytes is rejected too.
            require(byteLength in 1..MAX_ARCHIVE_BYTES) {
                "Model archive length is outside its bound"
            }
            val expandedLength = artifact.requiredLong("expanded_byte_length")
            require(expandedLength in 1..MAX_EXPANDED_BYTES) {
                "Expanded model length is outside its bound"
            }
            val maximumEntries = artifact.requiredLong("maximum_entries")
            // Bounding this at 4,096 keeps the later toInt conversion exact.
            require(maximumEntries in 1..MAX_ARCHIVE_ENTRIES.toLong()) {
                "Model entry bound is invalid"
            }
            val sha256 = artifact.requiredUpperSha256("sha256")
            // The URL is validated against the file name already checked above, so name and
            // download path cannot disagree.
            val uri = artifact.requiredString("url", maximumLength = 2_048)
                .requireProductionArtifactUri(fileName)
            DesktopDictationModelCatalogArtifact(
                language = expected.language,
                modelId = expected.modelId,
                modelVersion = expected.version,
                url = uri,
                fileName = fileName,
                byteLength = byteLength,
                sha256 = sha256,
                rootDirectory = root,
                expandedByteLength = expandedLength,
                maximumEntries = maximumEntries.toInt()
            )
        }
        // The hash is taken over the manifest bytes exactly as signed; the byte-equality check
        // above makes that the same as hashing the canonical form.
        return DesktopDictationModelCatalog(
            sequence = sequence,
            publishedAt = publishedAt,
            expiresAt = expiresAt,
            canonicalSha256 = sha256(manifest),
            models = models
        )
    }

    /**
     * Any exception from URI parsing is replaced by one IllegalStateException with a fixed
     * message, so the rejected text is not carried in the error.
     */
    private fun String.requireProductionArtifactUri(expectedFileName: String): URI {
        val uri = try {
            URI(this)
        } catch (e: Throwable) {
            error("Invalid model artifact URL")
        }
        // A port of -1 means no port was written, so even an explicit default port is rejected;
        // both raw authority and host must match ProductionNetworkConfig.apiAuthority.
        require(
            uri.isAbsolute &&
                !uri.isOpaque &&
                uri.scheme == "https" &&
                uri.rawAuthority == ProductionNetworkConfig.apiAuthority.rawAuthority &&
                uri.host == ProductionNetworkConfig.apiAuthority.host &&
                uri.port == -1 &&
                uri.userInfo == null &&
                uri.rawQuery == null &&
                uri.fragment == null
        ) {
            "Model artifact must use the immutable production authority"
        }
        // The raw, still-encoded path is compared. For file name x.zip only
        // /v1/app/desktop/dictation-models/artifacts/x.zip passes, and percent-encoded spellings
        // of the same path fail.
        require(uri.rawPath == ARTIFACT_PATH_PREFIX + expectedFileName) {
            "Unexpected model artifact path"
        }
        return uri
    }

    /**
     * The key comes from X.509 SubjectPublicKeyInfo bytes, and the whole message is fed to the
     * verifier in one update call.
     */
    private fun verifyEd25519(
        publicKeyX509: ByteArray,
        message: ByteArray,
        signature: ByteArray,
    ) {
        val key = KeyFactory.getInstance("Ed25519")
            .generatePublic(X509EncodedKeySpec(publicKeyX509))
        val verifier = Signature.getInstance("Ed25519")
        verifier.initVerify(key)
        verifier.update(message)
        require(verifier.verify(signature)) {
            "Model catalog signature is invalid"
        }
    }

    /**
     * Formats each digest byte as two uppercase hex digits, negative bytes included, giving 64
     * characters for SHA-256.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }

    /**
     * Pairs the enum value placed in the result with the language string that must appear in the
     * catalog.
     */
    private data class ExpectedModel(
        val language: DesktopDictationModelLanguage,
        val languageCode: String,
        val modelId: String,
        val version: String,
        val fileName: String,
    )

    /**
     * Most of these constants are internal so other classes can use the same limits and paths.
     */
    internal companion object {
        const val MANIFEST_PATH = "/v1/app/desktop/dictation-models/manifest"
        const val ARTIFACT_PATH_PREFIX =
            "/v1/app/desktop/dictation-models/artifacts/"
        const val CONTENT_TYPE = "application/zip"
        const val REQUIRED_APPLICATION_ID = "com.talvira.desktop"
        /**
         * This limit bounds the wrapper as a whole, before any base64 decoding.
         */
        const val MAX_WRAPPER_BYTES: Int = 65_536
        const val MAX_CANONICAL_BYTES: Int = 32_768
        /**
         * 256 MiB, that is 268,435,456 bytes, for the downloaded archive.
         */
        const val MAX_ARCHIVE_BYTES: Long = 256L * 1024L * 1024L
        /**
         * 512 MiB, that is 536,870,912 bytes, for the archive's total size after extraction.
         */
        const val MAX_EXPANDED_BYTES: Long = 512L * 1024L * 1024L
        const val MAX_ARCHIVE_ENTRIES: Int = 4_096

        private val WRAPPER_KEYS = setOf(
            "canonical_manifest_base64",
            "detached_signature_base64",
            "key_id",
            "schema_version"
        )
        private val CATALOG_KEYS = setOf(
            "application_id",
            "architecture",
            "canonical_serialization",
            "catalog_sequence",
            "expires_at_utc",
            "manifest_signing_algorithm",
            "manifest_signing_key_id",
            "models",
            "platform",
            "published_at_utc",
            "schema_version"
        )
        private val MODEL_KEYS = setOf(
            "archive",
            "language",
            "model_id",
            "model_version"
        )
        private val ARCHIVE_KEYS = setOf(
            "byte_length",
            "content_type",
            "expanded_byte_length",
            "file_name",
            "maximum_entries",
            "root_directory",
            "sha256",
            "url"
        )
        /**
         * Order matters: the catalog's first model must match the Russian entry and its second the
         * English entry.
         */
        private val EXPECTED_MODELS = listOf(
            ExpectedModel(
                language = DesktopDictationModelLanguage.Russian,
                languageCode = "ru",
                modelId = "vosk-model-small-ru-0.22",
                version = "0.22",
                fileName = "vosk-model-small-ru-0.22.zip"
            ),
            ExpectedModel(
                language = DesktopDictationModelLanguage.English,
                languageCode = "en",
                modelId = "vosk-model-small-en-us-0.15",
                version = "0.15",
                fileName = "vosk-model-small-en-us-0.15.zip"
            )
        )

        /**
         * Builds the default trust key from embedded X.509 bytes; verify accepts only wrappers
         * whose key_id equals this keyId.
         */
        fun productionTrustKey(): DesktopDictationModelTrustKey {
            val x509 = Base64.getDecoder().decode(
                "MCowBQYDK2VwAyEAW4Ziv5PPHmtUFBSnmx6KBXC8bRipcQYwiFWFkc6Qb5s="
            )
            return DesktopDictationModelTrustKey(
                keyId = "kh-desktop-dictation-models-prod-20260731-1",
                publicKeyX509 = x509
            )
        }
    }
}
