/*
 * Downloads a signed MSI update artifact into a root directory with resumable, hash-verified
 * writes. Each download keys three files on the offer's canonical manifest hash: a .partial data
 * file, a .partial.json binding that records which artifact the partial belongs to and how many
 * bytes are on disk, and the final .msi. A call first deletes other managed files, then reuses a
 * matching .msi or a full-length partial, and otherwise runs up to maxAttempts HTTP requests.
 * Requests resume with Range and If-Range when a validator was saved, and each response appends
 * bytes and rewrites the binding. A SHA-256 match against the manifest is required before the
 * partial is moved to .msi; inFlight allows one download per instance, and activeResponse lets
 * cancelCurrent close the response being read.
 */
package com.talvira.desktop.core.integration

import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * With the default retryDelay, attempt 1 sleeps 1000 ms, attempt 2 sleeps 2000 ms and every later
 * attempt 4000 ms, because the shift is clamped to 0..2. reserveBytes (8 MiB by default) is free
 * space demanded on top of the bytes still missing.
 */
internal class WindowsUpdateDownloader(
    private val root: Path,
    private val transport: WindowsUpdateHttpTransport,
    private val maxAttempts: Int = 3,
    private val retryDelay: (Int) -> Unit = { attempt -> Thread.sleep(1_000L shl (attempt - 1).coerceIn(0, 2)) },
    private val failpoint: (WindowsUpdateDownloadFailpoint) -> Unit = {},
    private val reserveBytes: Long = 8L * 1_048_576L,
) {
    // Set at the start of download and cleared in its outer finally, so even a failed call
    // releases it.
    private val inFlight = AtomicBoolean(false)
    // Holds the response currently being read so cancelCurrent can close it; cleared with
    // compareAndSet so an attempt only clears its own response.
    private val activeResponse = AtomicReference<WindowsUpdateHttpResponse?>(null)

    // Closes whatever response is active; any exception from close is swallowed by runCatching,
    // and nothing happens when no response is set.
    fun cancelCurrent() {
        runCatching { activeResponse.get()?.close() }
    }

    fun download(
        offer: WindowsUpdateOffer,
        cancelled: () -> Boolean = { false },
        onProgress: (WindowsUpdateDownloadProgress) -> Unit = {},
    ): WindowsUpdateDownloadResult {
        // Placed before the try, so a rejected concurrent call throws without resetting the flag
        // owned by the running call.
        check(inFlight.compareAndSet(false, true)) { "An updater download is already in flight" }
        try {
            WindowsUpdatePrivateFiles.ensureDirectory(root)
            val key = offer.canonicalManifestSha256
            // The key becomes part of three file names, so only 64 uppercase hex characters are
            // accepted, which rules out separators and dots.
            require(UpperSha256.matches(key)) { "Invalid manifest binding hash" }
            val partial = root.resolve("$key.partial")
            val metadata = root.resolve("$key.partial.json")
            val completed = root.resolve("$key.msi")

            // Deletes managed files left by other offers before this offer's own files are
            // inspected.
            removeStaleArtifacts(partial, metadata, completed)

            // A cached .msi is returned only when both its length and its hash match the manifest;
            // otherwise it is deleted and the download proceeds.
            if (Files.isRegularFile(completed)) {
                if (Files.size(completed) == offer.manifest.artifact.byteLength &&
                    sha256(completed) == offer.manifest.artifact.sha256
                ) {
                    WindowsUpdatePrivateFiles.restrictToOwner(completed)
                    return WindowsUpdateDownloadResult.Completed(completed)
                }
                Files.deleteIfExists(completed)
            }

            // Returns null, after deleting both files, when either file is missing or the binding
            // does not fit this offer and the partial's size.
            var binding = loadCompatibleBinding(metadata, partial, offer)
            // A full-length partial, left when a stop came before the final move, is promoted
            // without any network request if its hash matches; a mismatch discards it.
            if (binding != null && binding.bytesWritten == offer.manifest.artifact.byteLength) {
                if (sha256(partial) == offer.manifest.artifact.sha256) {
                    return finalizeComplete(partial, metadata, completed)
                }
                deletePair(partial, metadata)
                binding = null
            }

            // Progress never goes backwards because updates use maxOf; after resuming at 500 bytes
            // and then restarting from zero, 500 is reported until the fresh write passes it.
            var reportedBytes = binding?.bytesWritten ?: 0L
            onProgress(WindowsUpdateDownloadProgress(reportedBytes, offer.manifest.artifact.byteLength))

            for (attempt in 1..maxAttempts) {
                if (cancelled()) {
                    deletePair(partial, metadata)
                    return WindowsUpdateDownloadResult.Cancelled
                }
                // A partial without a validator cannot be sent with If-Range, so it is dropped and
                // this attempt starts at byte zero.
                if (binding != null && binding.bytesWritten > 0L && binding.validatorValue.isBlank()) {
                    deletePair(partial, metadata)
                    binding = null
                }
                val offset = binding?.bytesWritten ?: 0L
                // Sits outside the retrying try, so a lack of space ends download with an
                // exception at once; e.g. a 100 MB artifact with 40 MB on disk needs 60 MB plus
                // reserveBytes free.
                ensureDiskSpace(offer.manifest.artifact.byteLength - offset)
                try {
                    // A Range start is sent only when resuming, and the saved validator goes in
                    // If-Range; under HTTP rules a server whose resource no longer matches answers
                    // with a full 200 instead of 206.
                    val response =
                        transport.execute(
                            WindowsUpdateHttpRequest(
                                uri = offer.manifest.artifact.url,
                                rangeStart = offset.takeIf { it > 0L },
                                ifRange = binding?.validatorValue?.takeIf { it.isNotBlank() },
                            ),
                        )
                    // Published before any reading so cancelCurrent can close it while the body is
                    // streamed.
                    activeResponse.set(response)
                    try {
                        response.use {
                            // Headers are checked before any byte of this response reaches disk.
                            validateArtifactHeaders(response, offer)
                            when {
                                // A 206 is accepted only when a range was asked for; a 206 at
                                // offset zero falls to the error branch.
                                offset > 0L && response.statusCode == 206 -> {
                                    val resumeBinding = requireNotNull(binding)
                                    validateResumeResponse(response, resumeBinding, offer)
                                    binding =
                                        appendResponse(
                                            response,
                                            partial,
                                            metadata,
                                            resumeBinding,
                                            offer,
                                            cancelled,
                                        ) { bytes ->
                                            reportedBytes = maxOf(reportedBytes, bytes)
                                            onProgress(
                                                WindowsUpdateDownloadProgress(
                                                    reportedBytes,
                                                    offer.manifest.artifact.byteLength,
                                                ),
                                            )
                                        }
                                }
                                // A 200 carries the whole artifact, so any resumed partial and its
                                // metadata are dropped and writing restarts at byte zero.
                                response.statusCode == 200 -> {
                                    if (offset > 0L) deletePair(partial, metadata)
                                    binding =
                                        writeFreshResponse(response, partial, metadata, offer, cancelled) { bytes ->
                                            reportedBytes = maxOf(reportedBytes, bytes)
                                            onProgress(
                                                WindowsUpdateDownloadProgress(
                                                    reportedBytes,
                                                    offer.manifest.artifact.byteLength,
                                                ),
                                            )
                                        }
                                }
                                else -> error("Updater download HTTP status is not resumable")
                            }
                        }
                    } finally {
                        // Cleared after the response is closed so cancelCurrent never closes a
                        // later attempt's response.
                        activeResponse.compareAndSet(response, null)
                    }
                    // appendResponse stops reading and returns normally when cancelled() turns
                    // true, so this check converts that into Cancelled and removes both files.
                    if (cancelled()) {
                        deletePair(partial, metadata)
                        return WindowsUpdateDownloadResult.Cancelled
                    }
                    // Both accepted status branches assign binding, so it is non-null here.
                    val current = requireNotNull(binding)
                    // A body that ended short of the full length falls through to the next attempt
                    // without retryDelay, resuming from the stored binding.
                    if (current.bytesWritten == offer.manifest.artifact.byteLength) {
                        if (sha256(partial) != offer.manifest.artifact.sha256) {
                            throw RestartFromZero("Updater artifact SHA-256 mismatch")
                        }
                        return finalizeComplete(partial, metadata, completed)
                    }
                } catch (failure: Exception) {
                    // A failure seen after cancellation, such as a read failing because
                    // cancelCurrent closed the response, is reported as Cancelled rather than
                    // rethrown.
                    if (cancelled()) {
                        deletePair(partial, metadata)
                        return WindowsUpdateDownloadResult.Cancelled
                    }
                    // RestartFromZero covers a hash mismatch or a changed validator: both files
                    // are wiped so the next attempt starts fresh.
                    if (failure is RestartFromZero) {
                        deletePair(partial, metadata)
                        binding = null
                    } else {
                        // Recompute the resume offset from disk before retrying.
                        binding = runCatching { loadCompatibleBinding(metadata, partial, offer) }.getOrNull()
                        preserveRecoverablePartial(partial, metadata, binding, offer)
                    }
                    // The last attempt rethrows the original failure; any partial kept by
                    // preserveRecoverablePartial stays for a later call.
                    if (attempt >= maxAttempts) throw failure
                    retryDelay(attempt)
                }
            }
            // Reached only when the last attempt ended without an exception and without
            // completing, e.g. its body ended short.
            error("Updater download retry budget exhausted")
        } finally {
            inFlight.set(false)
        }
    }

    // Headers are looked up by lowercase name and compared after trimming.
    private fun validateArtifactHeaders(
        response: WindowsUpdateHttpResponse,
        offer: WindowsUpdateOffer,
    ) {
        // Strict artifact headers apply to schema version 2 manifests only.
        if (offer.manifest.schemaVersion != 2) return
        require(response.headers["content-type"]?.trim()?.equals("application/x-msi", ignoreCase = true) == true) {
            "Updater artifact Content-Type is invalid"
        }
        require(response.headers["x-content-type-options"]?.trim()?.equals("nosniff", ignoreCase = true) == true) {
            "Updater artifact nosniff header is missing"
        }
        // For a fileName of setup.msi the header must read exactly attachment;
        // filename="setup.msi"; extra parameters or other quoting fail.
        val expectedDisposition = "attachment; filename=\"${offer.manifest.artifact.fileName}\""
        require(response.headers["content-disposition"]?.trim() == expectedDisposition) {
            "Updater artifact Content-Disposition is invalid"
        }
    }

    private fun finalizeComplete(
        partial: Path,
        metadata: Path,
        completed: Path,
    ): WindowsUpdateDownloadResult.Completed {
        // The failpoints bracket the move. A stop before it leaves a full-length partial that the
        // next download promotes. A stop after it leaves a verified .msi, and the orphaned metadata is
        // deleted by loadCompatibleBinding.
        failpoint(WindowsUpdateDownloadFailpoint.BeforeCompleteMove)
        // Callers verify the partial's hash before calling, so only verified bytes are moved to
        // the .msi name.
        WindowsUpdatePrivateFiles.moveAtomic(partial, completed)
        WindowsUpdatePrivateFiles.restrictToOwner(completed)
        // Metadata is deleted only after the move, so a stop between the two leaves a state that
        // loadCompatibleBinding cleans up.
        Files.deleteIfExists(metadata)
        failpoint(WindowsUpdateDownloadFailpoint.AfterCompleteMove)
        return WindowsUpdateDownloadResult.Completed(completed)
    }

    // Content-Length is optional on a 200, but when present it must equal the signed length; the
    // binding captures this response's validator so a later resume can send If-Range.
    private fun writeFreshResponse(
        response: WindowsUpdateHttpResponse,
        partial: Path,
        metadata: Path,
        offer: WindowsUpdateOffer,
        cancelled: () -> Boolean,
        onBytes: (Long) -> Unit,
    ): PartialBinding {
        require(response.headers["content-range"] == null) { "HTTP 200 must not carry Content-Range" }
        response.headers["content-length"]?.let { raw ->
            val length = raw.toLongOrNull() ?: error("Invalid updater Content-Length")
            require(length == offer.manifest.artifact.byteLength) { "Updater artifact Content-Length mismatch" }
        }
        val initial = bindingFor(offer, validator = validator(response), bytes = 0L)
        // Removing the old partial lets appendResponse open it with CREATE_NEW, which fails if the
        // file exists.
        Files.deleteIfExists(partial)
        return appendResponse(response, partial, metadata, initial, offer, cancelled, onBytes)
    }

    // Streams the body into the partial starting at initial.bytesWritten: CREATE_NEW for a fresh
    // write and APPEND for a resume, so a resume needs the file present and a fresh write needs it
    // absent.
    private fun appendResponse(
        response: WindowsUpdateHttpResponse,
        partial: Path,
        metadata: Path,
        initial: PartialBinding,
        offer: WindowsUpdateOffer,
        cancelled: () -> Boolean,
        onBytes: (Long) -> Unit,
    ): PartialBinding {
        var written = initial.bytesWritten
        val options =
            if (written == 0L) {
                arrayOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
            } else {
                arrayOf(StandardOpenOption.WRITE, StandardOpenOption.APPEND)
            }
        var result = initial
        try {
            WindowsUpdatePrivateFiles.createOrOpenPrivate(partial, *options).use { channel ->
                val buffer = ByteArray(64 * 1_024)
                // Stops at end of stream or on cancellation; either way the method returns
                // normally.
                while (!cancelled()) {
                    val read = response.body.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    // Checked before writing, so the file never exceeds the signed length; with
                    // 1000 signed, 990 written and 20 read, it fails and none of those 20 bytes
                    // are written.
                    require(written + read <= offer.manifest.artifact.byteLength) {
                        "Updater response exceeds signed byte length"
                    }
                    val byteBuffer = ByteBuffer.wrap(buffer, 0, read)
                    // A single channel write may take fewer bytes than remain, so it repeats until
                    // the buffer is drained.
                    while (byteBuffer.hasRemaining()) channel.write(byteBuffer)
                    written += read
                    onBytes(written)
                }
                // Data is forced to storage before the finally block records its size in the
                // metadata.
                channel.force(true)
            }
        } finally {
            // Runs on success and failure alike, recording the size found on disk rather than the
            // counter, so bytes written before a failure stay resumable.
            if (Files.isRegularFile(partial)) {
                result = initial.copy(bytesWritten = Files.size(partial))
                storeBinding(metadata, result)
                failpoint(WindowsUpdateDownloadFailpoint.AfterPartialCommit)
            }
        }
        return result
    }

    // For a 500-byte partial of a 1000-byte artifact, bytes 500-999/1000 passes, and a
    // Content-Length, if present, must be 500.
    private fun validateResumeResponse(
        response: WindowsUpdateHttpResponse,
        binding: PartialBinding,
        offer: WindowsUpdateOffer,
    ) {
        val raw = response.headers["content-range"] ?: error("Missing Content-Range")
        val match = ContentRange.matchEntire(raw.trim()) ?: error("Invalid Content-Range")
        val start = match.groupValues[1].toLong()
        val end = match.groupValues[2].toLong()
        val total = match.groupValues[3].toLong()
        require(
            start == binding.bytesWritten && end >= start && end < total &&
                total == offer.manifest.artifact.byteLength,
        ) {
            "Content-Range does not match signed artifact"
        }
        response.headers["content-length"]?.let { rawLength ->
            val length = rawLength.toLongOrNull() ?: error("Invalid partial Content-Length")
            require(length == end - start + 1L) { "Partial Content-Length mismatch" }
        }
        val current = validator(response)
        // Any change in validator kind or value means the remote file may differ from the saved
        // bytes, so the partial is discarded rather than extended.
        if (current.kind != binding.validatorKind || current.value != binding.validatorValue) {
            throw RestartFromZero("Updater resume validator changed")
        }
    }

    private fun loadCompatibleBinding(
        metadata: Path,
        partial: Path,
        offer: WindowsUpdateOffer,
    ): PartialBinding? {
        // Either file without the other is unusable, so both are removed.
        if (!(Files.isRegularFile(metadata) && Files.isRegularFile(partial))) {
            deletePair(partial, metadata)
            return null
        }
        val parsed = runCatching { loadBinding(metadata) }.getOrNull()
        // Unreadable metadata, a different artifact, an out-of-range count or a partial whose size
        // differs from the recorded count all discard the pair.
        if (parsed == null ||
            !parsed.matches(offer) ||
            parsed.bytesWritten !in 0..offer.manifest.artifact.byteLength ||
            Files.size(partial) != parsed.bytesWritten
        ) {
            deletePair(partial, metadata)
            return null
        }
        return parsed
    }

    // Called after a failure that is not RestartFromZero, to keep whatever bytes reached disk when
    // the metadata still describes them.
    private fun preserveRecoverablePartial(
        partial: Path,
        metadata: Path,
        binding: PartialBinding?,
        offer: WindowsUpdateOffer,
    ) {
        if (!Files.isRegularFile(partial)) return
        val size = Files.size(partial)
        // A null binding means the metadata could not be trusted to describe the partial, so both
        // files go.
        if (binding == null || size !in 0..offer.manifest.artifact.byteLength) {
            deletePair(partial, metadata)
            return
        }
        val updated = binding.copy(bytesWritten = size)
        // Saved only when a validator exists. A blank one would be rejected before resuming anyway.
        if (updated.validatorValue.isBlank()) {
            // Without a validator the partial cannot be resumed safely.
            deletePair(partial, metadata)
        } else {
            // The stored count is the file's actual size, which may exceed what the old metadata
            // recorded.
            storeBinding(metadata, updated)
        }
    }

    // remaining is never negative because earlier checks keep bytesWritten within the signed
    // length.
    private fun ensureDiskSpace(remaining: Long) {
        require(remaining >= 0L)
        val usable = Files.getFileStore(root).usableSpace
        require(usable >= remaining + reserveBytes) { "Insufficient disk space for signed updater artifact" }
    }

    private fun bindingFor(
        offer: WindowsUpdateOffer,
        validator: ResponseValidator,
        bytes: Long,
    ): PartialBinding =
        PartialBinding(
            manifestSha256 = offer.canonicalManifestSha256,
            artifactUrl = offer.manifest.artifact.url.toASCIIString(),
            artifactLength = offer.manifest.artifact.byteLength,
            artifactSha256 = offer.manifest.artifact.sha256,
            validatorKind = validator.kind,
            validatorValue = validator.value,
            bytesWritten = bytes,
        )

    // Rejects metadata that is empty or over 8 KiB, not byte-for-byte canonical, missing or adding
    // keys, or of a schema version other than 1.
    private fun loadBinding(path: Path): PartialBinding {
        val size = Files.size(path)
        require(size in 1L..MaxMetadataBytes.toLong())
        val bytes = Files.readAllBytes(path)
        val parsed = WindowsUpdateCanonicalJson.parse(bytes, MaxMetadataBytes)
        // Re-encoding must reproduce the exact bytes, so any difference in spacing or key order
        // rejects the file.
        require(bytes.contentEquals(WindowsUpdateCanonicalJson.canonicalBytes(parsed)))
        val value = parsed.asObject("updater partial metadata")
        value.requireExactKeys(PartialKeys)
        require(value.requiredLong("schema_version") == 1L)
        return PartialBinding(
            manifestSha256 = value.requiredString("manifest_sha256", 64),
            artifactUrl = value.requiredString("artifact_url", 2_048),
            artifactLength = value.requiredLong("artifact_length"),
            artifactSha256 = value.requiredString("artifact_sha256", 64),
            validatorKind = value.requiredStringAllowEmpty("validator_kind", 32),
            validatorValue = value.requiredStringAllowEmpty("validator_value", 1_024),
            bytesWritten = value.requiredLong("bytes_written"),
        )
    }

    // Written in the canonical form that loadBinding demands, so a stored binding reads back
    // unchanged.
    private fun storeBinding(
        path: Path,
        binding: PartialBinding,
    ) {
        val value =
            UpdateJsonValue.ObjectValue(
                mapOf(
                    "schema_version" to UpdateJsonValue.NumberValue("1"),
                    "manifest_sha256" to UpdateJsonValue.StringValue(binding.manifestSha256),
                    "artifact_url" to UpdateJsonValue.StringValue(binding.artifactUrl),
                    "artifact_length" to UpdateJsonValue.NumberValue(binding.artifactLength.toString()),
                    "artifact_sha256" to UpdateJsonValue.StringValue(binding.artifactSha256),
                    "validator_kind" to UpdateJsonValue.StringValue(binding.validatorKind),
                    "validator_value" to UpdateJsonValue.StringValue(binding.validatorValue),
                    "bytes_written" to UpdateJsonValue.NumberValue(binding.bytesWritten.toString()),
                ),
            )
        WindowsUpdatePrivateFiles.writeAtomic(path, WindowsUpdateCanonicalJson.canonicalBytes(value))
    }

    private fun deletePair(
        partial: Path,
        metadata: Path,
    ) {
        Files.deleteIfExists(partial)
        Files.deleteIfExists(metadata)
    }

    // The listing is collected into a list before deleting so the directory stream is closed
    // first; suffixes are matched case-insensitively.
    private fun removeStaleArtifacts(
        partial: Path,
        metadata: Path,
        completed: Path,
    ) {
        val retained = setOf(partial, metadata, completed)
        Files.list(root).use { stream ->
            stream.iterator().asSequence().toList()
        }.forEach { candidate ->
            val name = candidate.fileName.toString()
            val managed =
                name.endsWith(".complete", ignoreCase = true) ||
                    name.endsWith(".msi", ignoreCase = true) ||
                    name.endsWith(".partial", ignoreCase = true) ||
                    name.endsWith(".partial.json", ignoreCase = true)
            if (managed && candidate !in retained) {
                // A managed name that is not a regular file, such as a directory ending in .msi,
                // raises instead of being deleted.
                require(Files.isRegularFile(candidate)) { "Unexpected updater artifact entry" }
                Files.deleteIfExists(candidate)
            }
        }
    }

    private fun sha256(path: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(path).use { input ->
            val buffer = ByteArray(64 * 1_024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        // Formats the digest as uppercase hex, two digits per byte, giving 64 characters.
        return digest.digest().joinToString("") { "%02X".format(it) }
    }

    // Prefers ETag over Last-Modified; a blank header counts as absent.
    private fun validator(response: WindowsUpdateHttpResponse): ResponseValidator {
        val etag = response.headers["etag"]?.trim().orEmpty()
        if (etag.isNotBlank()) return ResponseValidator("etag", etag)
        val modified = response.headers["last-modified"]?.trim().orEmpty()
        if (modified.isNotBlank()) return ResponseValidator("last-modified", modified)
        return ResponseValidator("", "")
    }

    private data class ResponseValidator(
        val kind: String,
        val value: String,
    )

    private data class PartialBinding(
        val manifestSha256: String,
        val artifactUrl: String,
        val artifactLength: Long,
        val artifactSha256: String,
        val validatorKind: String,
        val validatorValue: String,
        val bytesWritten: Long,
    ) {
        /**
         * Ignores the validator and byte count, which change as the download proceeds, and
         * compares only the artifact's identity.
         */
        fun matches(offer: WindowsUpdateOffer): Boolean =
            manifestSha256 == offer.canonicalManifestSha256 &&
                artifactUrl == offer.manifest.artifact.url.toASCIIString() &&
                artifactLength == offer.manifest.artifact.byteLength &&
                artifactSha256 == offer.manifest.artifact.sha256
    }

    // Marks failures after which the partial cannot be trusted, so download wipes it instead of
    // resuming.
    private class RestartFromZero(message: String) : IllegalStateException(message)

    companion object {
        private const val MaxMetadataBytes = 8 * 1_024
        private val UpperSha256 = Regex("[0-9A-F]{64}")
        /**
         * Accepts only a numeric total, so a Content-Range with an unknown total fails to match.
         */
        private val ContentRange = Regex("bytes ([0-9]+)-([0-9]+)/([0-9]+)")
        private val PartialKeys =
            setOf(
                "schema_version",
                "manifest_sha256",
                "artifact_url",
                "artifact_length",
                "artifact_sha256",
                "validator_kind",
                "validator_value",
                "bytes_written",
            )
    }
}
