/*
 * Exercises the verifier that turns a signed launch-ticket file into an isolated QA launch
 * request. writeTicket builds a canonical JSON payload, signs it with a fresh Ed25519 key, wraps
 * payload and signature in base64, and writes the file with chosen POSIX permissions. verifier
 * pins the clock, so expiry is decided by fixed offsets from issuedAt. The tests cover one valid
 * use, reuse of the same ticket, expiry at the boundary, and a file that others can read. Because
 * they set POSIX permissions, the tests need a POSIX file system.
 */
package com.talvira.desktop.storage

import com.talvira.desktop.core.integration.InstalledQaLaunchIdentity
import com.talvira.desktop.core.integration.InstalledQaLaunchTicketException
import com.talvira.desktop.core.integration.InstalledQaLaunchTicketVerifier
import com.talvira.desktop.core.integration.UpdateJsonValue
import com.talvira.desktop.core.integration.WindowsUpdateCanonicalJson
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class InstalledQaLaunchTicketTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Each test instance gets a new key pair. Only the public half goes to the verifier, under the
     * id test-key, which the payload and wrapper also name.
     */
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val issuedAt = Instant.parse("2026-12-17T10:00:00Z")
    private val identity = InstalledQaLaunchIdentity("com.talvira.desktop", "1.0.0", 1)
    /**
     * Created lazily with owner-only permissions on first use, so writeTicket and the expected
     * applicationRoot in the tests share one directory.
     */
    private val ticketDir: Path by lazy {
        dir.resolve("ticket").also {
            Files.createDirectory(it, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
        }
    }

    /**
     * Clock.fixed makes every time check deterministic, because now is the only time the verifier
     * sees.
     */
    private fun verifier(now: Instant) =
        InstalledQaLaunchTicketVerifier("test-key", keys.public.encoded, Clock.fixed(now, ZoneOffset.UTC))

    private fun writeTicket(permissions: String = "rw-------"): Path {
        fun text(value: String) = UpdateJsonValue.StringValue(value)
        // The signature covers exactly these canonical bytes, and the wrapper carries the bytes
        // themselves rather than a reserialized object. Expiry is set to 300 seconds after issue.
        // Run id and nonce are fixed, so every ticket written in one test carries the same ones.
        val payload = WindowsUpdateCanonicalJson.canonicalBytes(
            UpdateJsonValue.ObjectValue(
                mapOf(
                    "schema_version" to UpdateJsonValue.NumberValue("1"),
                    "purpose" to text(InstalledQaLaunchTicketVerifier.Purpose),
                    "key_id" to text("test-key"),
                    "application_id" to text(identity.applicationId),
                    "package_version" to text(identity.packageVersion),
                    "release_sequence" to UpdateJsonValue.NumberValue("1"),
                    "run_id" to text("0b1c2d3e-4f50-4a6b-8c7d-9e0f1a2b3c4d"),
                    "api_base_url" to text("http://127.0.0.1:8080"),
                    "application_root" to text(ticketDir.resolve("profile").toString()),
                    "issued_at_utc" to text(issuedAt.toString()),
                    "expires_at_utc" to text(issuedAt.plusSeconds(300).toString()),
                    "nonce_base64" to text(Base64.getEncoder().encodeToString(ByteArray(32) { 7 })),
                ),
            ),
        )
        val signature = Signature.getInstance("Ed25519").run {
            initSign(keys.private)
            update(payload)
            sign()
        }
        // The wrapper is hand-written JSON whose key_id repeats the payload's; only the payload
        // bytes are signed, not the wrapper.
        val wrapper = """{"schema_version":1,"key_id":"test-key",""" +
            """"canonical_payload_base64":"${Base64.getEncoder().encodeToString(payload)}",""" +
            """"detached_signature_base64":"${Base64.getEncoder().encodeToString(signature)}"}"""
        val ticket = ticketDir.resolve("launch.ticket")
        Files.writeString(ticket, wrapper)
        // Permissions are applied after writing, so the file has the default mode until this call
        // sets the wanted one.
        Files.setPosixFilePermissions(ticket, PosixFilePermissions.fromString(permissions))
        return ticket
    }

    @Test
    fun `signed ticket starts isolated QA once and its reuse is refused`() {
        // Ten seconds after issue lies inside the 300-second window.
        val request = verifier(issuedAt.plusSeconds(10)).consume(writeTicket(), identity, dir.resolve("production"))
        // The application root in the result comes from the ticket, not from the production root
        // passed as the third argument.
        assertEquals(ticketDir.resolve("profile"), request.applicationRoot)
        // The base URI gains a trailing slash compared with the api_base_url in the payload.
        assertEquals("http://127.0.0.1:8080/", request.config.baseUri.toString())

        // Ed25519 signing is deterministic, so writeTicket rewrites a byte-identical ticket with
        // the same run id and nonce. It is refused as already used even though 20 seconds is still
        // inside the window.
        assertFailsWith<InstalledQaLaunchTicketException> {
            verifier(issuedAt.plusSeconds(20)).consume(writeTicket(), identity, dir.resolve("production"))
        }
    }

    @Test
    fun `expired ticket is refused`() {
        assertFailsWith<InstalledQaLaunchTicketException> {
            // At exactly 300 seconds the clock equals expires_at_utc and the ticket is already
            // refused, so the expiry bound is exclusive.
            verifier(issuedAt.plusSeconds(300)).consume(writeTicket(), identity, dir.resolve("production"))
        }
    }

    @Test
    fun `ticket readable by others is refused`() {
        assertFailsWith<InstalledQaLaunchTicketException> {
            // rw-r--r-- lets group and others read the file; an otherwise valid ticket is refused
            // for its mode alone.
            verifier(issuedAt.plusSeconds(10)).consume(writeTicket("rw-r--r--"), identity, dir.resolve("production"))
        }
    }
}
