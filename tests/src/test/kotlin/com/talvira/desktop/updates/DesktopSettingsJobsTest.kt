package com.talvira.desktop.updates

import com.talvira.desktop.UnsupportedDesktopAutostartManager
import com.talvira.desktop.WindowsRegistryDesktopAutostartManager
import com.talvira.desktop.accountDeletionFailureAuthorizesLocalCleanup
import com.talvira.desktop.core.integration.IsolatedQaConfig
import com.talvira.desktop.core.integration.QaApiClient
import com.talvira.desktop.core.integration.QaApiException
import com.talvira.desktop.stubs.qa.QaStubServer
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions.assumeFalse

/** Settings ▸ Startup (J28) and Settings ▸ Account deletion (J10). */
class DesktopSettingsJobsTest {
    @Test
    fun `autostart is unsupported off Windows`() {
        assumeFalse(System.getProperty("os.name").startsWith("Windows", ignoreCase = true))
        assertSame(UnsupportedDesktopAutostartManager, WindowsRegistryDesktopAutostartManager.discover())
    }

    @Test
    fun `only a 401 after a failed deletion authorizes local cleanup`() {
        assertTrue(accountDeletionFailureAuthorizesLocalCleanup(401))
        assertFalse(accountDeletionFailureAuthorizesLocalCleanup(403))
        assertFalse(accountDeletionFailureAuthorizesLocalCleanup(500))
    }

    @Test
    fun `deleted account can no longer be restored`() {
        QaStubServer.start().use { server ->
            val api = QaApiClient(IsolatedQaConfig.create(server.baseUrl))
            val code = api.registerV3("delete-me").use { account ->
                account.useRecoveryCode { code ->
                    assertNotNull(api.deleteCurrentAccount(account.session, "delete-me", QaApiClient.ACCOUNT_DELETION_CONFIRMATION, String(code)))
                    String(code)
                }
            }
            assertFailsWith<QaApiException> { api.restoreV3("delete-me", code) }
        }
    }
}
