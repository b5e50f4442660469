/*
 * Registers a protocol-3 account against the stub server and restores it from its recovery code,
 * then checks that a wrong recovery code gives a 401 whose user message ends with the incident
 * code.
 */
package com.talvira.desktop.core

import com.talvira.desktop.core.crypto.AccountCrypto
import com.talvira.desktop.core.integration.QaApiException
import com.talvira.desktop.desktopRestoreFailureMessage
import com.talvira.desktop.normalizedRecoveryCodeInput
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** J8 register and J9 restore against the stub server. */
class QaAccountTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Lazy, so the fixture is built on first use, after the temporary directory has been injected.
     */
    private val f by lazy { QaCoreFixture(dir) }

    @AfterTest
    fun close() = f.close()

    @Test
    fun `registration yields a protocol-3 session whose recovery code restores the account elsewhere`() {
        val api = f.alice.api
        val registered = api.registerV3("Карина")
        // The recovery code is only reachable inside the callback, and here it is copied out to a
        // String.
        val code = registered.useRecoveryCode { String(it) }
        // Five groups of four characters, none of them a hyphen, joined by hyphens.
        assertTrue(code.matches(Regex("[^-]{4}(-[^-]{4}){4}")), code)
        assertEquals(3, registered.session.protocolState.selectedProtocol)
        // The session carries the same storage binding as the account's data root.
        assertEquals(f.alice.root.storageBinding, registered.session.storageBinding)

        // Typed without groups and in lower case, as the restore screen passes it on.
        api.restoreV3("карина", normalizedRecoveryCodeInput(code.lowercase())).use { restored ->
            assertEquals(registered.session.ownerId, restored.ownerId)
            // The restored account has the same owner id and the same public key bytes as the
            // registered one.
            assertEquals(
                registered.session.usePublicKey { it.toList() },
                restored.usePublicKey { it.toList() },
            )
        }
    }

    @Test
    fun `restore with a wrong recovery code gives the restore failure message`() {
        // A freshly generated recovery code cannot belong to alice, so the restore must fail.
        val error = assertFailsWith<QaApiException> {
            f.bob.api.restoreV3("alice", AccountCrypto.generateRecoveryCode())
        }
        assertEquals(401, error.statusCode)
        assertEquals("account_restore_credentials_invalid", error.code)
        // The user message ends with the incident id taken from the same error.
        val message = assertNotNull(desktopRestoreFailureMessage(error))
        assertTrue(message.endsWith("Код инцидента: ${error.incidentId}."), message)
    }
}
