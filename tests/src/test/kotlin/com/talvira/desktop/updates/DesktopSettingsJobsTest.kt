/*
 * Checks two settings rules as plain functions: which autostart manager discovery returns off
 * Windows, and which failure status of an account deletion permits wiping local data.
 */
package com.talvira.desktop.updates

import com.talvira.desktop.UnsupportedDesktopAutostartManager
import com.talvira.desktop.WindowsRegistryDesktopAutostartManager
import com.talvira.desktop.accountDeletionFailureAuthorizesLocalCleanup
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions.assumeFalse

/** Settings ▸ Startup (J28) and the local-cleanup rule of Settings ▸ Account deletion (J10; the job: runtime/DesktopQaRuntimeTest). */
class DesktopSettingsJobsTest {
    @Test
    fun `autostart is unsupported off Windows`() {
        // assumeFalse skips the test on Windows instead of failing it there.
        assumeFalse(System.getProperty("os.name").startsWith("Windows", ignoreCase = true))
        // assertSame compares identity, so discovery must return the singleton object itself.
        assertSame(UnsupportedDesktopAutostartManager, WindowsRegistryDesktopAutostartManager.discover())
    }

    @Test
    fun `only a 401 after a failed deletion authorizes local cleanup`() {
        // Of the three codes checked, only 401 is accepted; 403 and 500 are both rejected.
        assertTrue(accountDeletionFailureAuthorizesLocalCleanup(401))
        assertFalse(accountDeletionFailureAuthorizesLocalCleanup(403))
        assertFalse(accountDeletionFailureAuthorizesLocalCleanup(500))
    }
}
