/*
 * Verifies that a second launch against the same data root does not open storage itself but
 * activates the owner that is already running. The first acquire becomes the Owner and binds the
 * production data root through its factory. The activation handler must be set before the second
 * acquire. The owner handle stays open for the whole check so that the second call finds it.
 */
package com.talvira.desktop.storage

import com.talvira.desktop.core.integration.BoundDesktopDataRoot
import com.talvira.desktop.core.integration.DesktopActivationResult
import com.talvira.desktop.core.integration.DesktopInstanceLaunch
import com.talvira.desktop.core.integration.DesktopSingleInstance
import com.talvira.desktop.stubs.StandInDataProtector
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class DesktopSingleInstanceTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `second launch activates the owner`() {
        // Both launches share one protector and so resolve the same key file.
        val protector = StandInDataProtector(dir.resolve("key"))
        val root = dir.resolve("TalviRa")
        val owner = assertIs<DesktopInstanceLaunch.Owner>(
            DesktopSingleInstance.acquire(root, { protector }) { BoundDesktopDataRoot.openProduction(it) },
        )
        owner.handle.use { handle ->
            val activated = CountDownLatch(1)
            handle.setActivationHandler { activated.countDown() }

            // The bind factory throws if it is called, so the test fails if a secondary ever binds
            // the data root.
            val second = assertIs<DesktopInstanceLaunch.Secondary>(
                DesktopSingleInstance.acquire(root, { protector }) { error("a secondary must not bind") },
            )
            assertEquals(DesktopActivationResult.Delivered, second.activate())
            // Delivered alone does not prove the owner ran its handler, so the latch waits up to
            // five seconds for the callback, which may arrive on another thread.
            assertTrue(activated.await(5, TimeUnit.SECONDS))
        }
    }
}
