/*
 * Checks how the desktop shell picks its startup mode from command-line arguments, and when
 * environment variables switch it to isolated QA. Each test calls the selection functions directly
 * with arrays or maps, so no real process environment is read. The temporary directory serves only
 * as the production root argument.
 */
package com.talvira.desktop.shell

import com.talvira.desktop.DesktopStartupMode
import com.talvira.desktop.core.integration.IsolatedQaConfig
import com.talvira.desktop.core.integration.QaConfigurationException
import com.talvira.desktop.selectDesktopStartupMode
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class DesktopStartupTest {
    @TempDir
    lateinit var root: Path

    @Test
    fun argumentsSelectTheStartupMode() {
        assertEquals(DesktopStartupMode.Product, selectDesktopStartupMode(arrayOf(), productionApplicationRoot = root))
        assertEquals(
            DesktopStartupMode.ProductAutostart,
            selectDesktopStartupMode(arrayOf("--autostart"), productionApplicationRoot = root),
        )
        // One extra argument after --autostart makes the whole list invalid; it is not ignored.
        assertFailsWith<IllegalArgumentException> {
            selectDesktopStartupMode(arrayOf("--autostart", "--extra"), productionApplicationRoot = root)
        }
    }

    @Test
    fun environmentSelectsIsolatedQaOnlyWhenEnabledWithAUrl() {
        assertNull(IsolatedQaConfig.fromEnvironment(emptyMap()))
        val config = IsolatedQaConfig.fromEnvironment(
            mapOf(IsolatedQaConfig.ENABLE_ENV to "true", IsolatedQaConfig.BASE_URL_ENV to "http://127.0.0.1:8787"),
        )
        assertEquals("ws://127.0.0.1:8787/v1/realtime", config?.realtimeUri.toString())
        // Turning the mode on without a base URL is an error, not a silent fallback to product
        // mode.
        assertFailsWith<QaConfigurationException> {
            IsolatedQaConfig.fromEnvironment(mapOf(IsolatedQaConfig.ENABLE_ENV to "true"))
        }
        assertFailsWith<QaConfigurationException> { IsolatedQaConfig.create("http://192.0.2.1:8787") }
    }
}
