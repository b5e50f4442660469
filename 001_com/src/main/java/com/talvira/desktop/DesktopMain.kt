/*
 * Runs the desktop program from argument parsing to process exit. main picks a startup mode, sets
 * the process identity, chooses the product or isolated QA runtime, and takes single-instance
 * ownership, so a second launch activates the first and exits. It then binds the data root and,
 * for production, runs a local preflight. Next it builds the runtime and the voice, attention,
 * updater and settings wirings around the shared runtime and data root, starts the runtime, and
 * runs the Compose application. When the application returns, the wirings, the runtime and
 * instance ownership are closed in turn and the process exits with 0.
 */
package com.talvira.desktop

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.talvira.desktop.core.integration.BoundDesktopDataRoot
import com.talvira.desktop.core.integration.DesktopInstanceLaunch
import com.talvira.desktop.core.integration.DesktopRuntimeSelection
import com.talvira.desktop.core.integration.DesktopSingleInstance
import com.talvira.desktop.core.integration.IsolatedQaConfig
import com.talvira.desktop.core.storage.DataProtector
import java.awt.Frame
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import melronex.desktopapp.generated.resources.Res
import melronex.desktopapp.generated.resources.blooming_k_symbol_dark
import org.jetbrains.compose.resources.painterResource

/**
 * Starts the program: startup mode, identity, runtime selection, single instance, the bound data
 * root of the selected channel, the UI preferences and the window.
 */
fun main(args: Array<String>) {
    // A bad startup mode ends the process with code 2 before identity or instance ownership exist,
    // so nothing needs closing.
    val mode = try {
        selectDesktopStartupMode(args)
    } catch (error: Exception) {
        System.err.println("Blooming K не запущен: ${error.message}")
        exitProcess(2)
    }
    // A request exists only in installed isolated QA mode and then supplies both the application
    // root and the QA config. Otherwise the default data directory is used and a null environment
    // config selects the product channel.
    val request = (mode as? DesktopStartupMode.InstalledIsolatedQa)?.request
    val applicationRoot = request?.applicationRoot ?: DesktopSingleInstance.defaultDataDirectory()
    DesktopApplicationIdentity.installForCurrentProcess(applicationRoot)
    val qaConfig = request?.config ?: IsolatedQaConfig.fromEnvironment()
    val selection = qaConfig?.let(DesktopRuntimeSelection::isolatedQa) ?: DesktopRuntimeSelection.product()
    // bind reads qaConfig, so the acquisition callback and the later bind of the owner's directory
    // both open the same kind of data root.
    fun bind(root: Path) =
        if (qaConfig != null) BoundDesktopDataRoot.openIsolatedQa(root, qaConfig) else BoundDesktopDataRoot.openProduction(root)

    val launch = if (request != null) {
        InstalledQaDesktopOwnerAcquisition.acquire(request, { DataProtector.platformDefault() })
    } else {
        DesktopSingleInstance.acquire(applicationRoot, { DataProtector.platformDefault() }) { bind(it) }
    }
    // A secondary launch prints what activating the running owner returned and exits with 0
    // without binding any data.
    val owner = when (launch) {
        is DesktopInstanceLaunch.Secondary -> {
            println("Blooming K уже запущен: ${launch.activate()}")
            exitProcess(0)
        }
        is DesktopInstanceLaunch.Owner -> launch.handle
    }
    // Binds the owner's canonical directory, not applicationRoot as given.
    val dataRoot = bind(owner.canonicalDataDirectory)
    if (qaConfig == null) {
        // The production channel starts only when its stored session and local preferences pass.
        try {
            // On preflight failure the owner is closed before exit code 3, so the instance
            // ownership is released.
            ProductionDesktopLocalPreflight.run(owner.canonicalDataDirectory)
        } catch (error: ProductionDesktopLocalPreflightException) {
            System.err.println("Blooming K не запущен: ${error.message}: ${error.cause?.message}")
            owner.close()
            exitProcess(3)
        }
    }
    val preferenceStore = FileDesktopUiPreferenceStore(dataRoot.paths.uiPreferences, dataRoot.storageBinding)
    val identity = DesktopApplicationIdentity.current
    // Wirings are built before runtime.start(). For example, DesktopAttentionWiring registers its
    // state listener in init, so even the first applied sync reaches it.
    val runtime = DesktopQaRuntime(selection, dataRoot)
    // Voice messages, playback and dictation; `voiceIo` is also Settings ▸ Audio's, `audio` pauses for signal beeps.
    val voiceWiring = DesktopVoiceWiring(runtime, dataRoot, applicationRoot)
    val voiceIo = voiceWiring.voiceIo
    val audio = voiceWiring.audio
    // Notifications, tray and signal beeps; its notifier and notification settings also serve Settings ▸ Notifications.
    val attentionWiring = DesktopAttentionWiring(runtime, dataRoot, pauseVoice = { audio.pauseForAttention() })
    // Settings ▸ Updates (and the ready banner), Startup, Dictation models, Appearance card backgrounds, Account.
    val updates = DesktopUpdaterWiring(qaConfig, dataRoot) { version ->
        DesktopNotificationPolicy.update(attentionWiring.notificationSettings.value, version, "Доступна версия $version.")
            ?.let(attentionWiring.notifier::show)
    }
    val settingsServices = DesktopSettingsServices(runtime, dataRoot, qaConfig, voiceWiring::rediscoverDictation)
    runtime.start()

    // exitProcessOnExit = false makes application return, so the cleanup below runs after the
    // window closes.
    application(exitProcessOnExit = false) {
        var preferences by remember { mutableStateOf(preferenceStore.load()) }
        // An autostart launch begins hidden and is shown later from the tray or by activation.
        var visible by remember { mutableStateOf(mode != DesktopStartupMode.ProductAutostart) }
        val windowState = rememberWindowState(width = 1280.dp, height = 820.dp)
        // Shows the window, un-minimises it and brings every AWT frame to the front; the tray, the
        // popup card and second launches all use it.
        val openWindow = {
            visible = true
            windowState.isMinimized = false
            Frame.getFrames().forEach { it.toFront() }
        }
        // Runs once per application composition. Activation requests from a second launch are
        // posted to the Swing thread before openWindow runs.
        remember {
            owner.setActivationHandler { SwingUtilities.invokeLater(openWindow) }
            attentionWiring.openWindow = openWindow
        }
        remember { updates.onInstallerStarted = ::exitApplication }
        DesktopTray(attentionWiring.tray, onOpen = openWindow, onExit = ::exitApplication)
        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            visible = visible,
            title = "Blooming K",
            icon = painterResource(Res.drawable.blooming_k_symbol_dark),
        ) {
            // The listener only reports later changes, so the current focus is pushed once to
            // start the runtime in step.
            DisposableEffect(window) {
                val focus = object : WindowAdapter() {
                    override fun windowGainedFocus(event: WindowEvent) = runtime.onWindowFocusChanged(true)

                    override fun windowLostFocus(event: WindowEvent) = runtime.onWindowFocusChanged(false)
                }
                window.addWindowFocusListener(focus)
                runtime.onWindowFocusChanged(window.isFocused)
                onDispose { window.removeWindowFocusListener(focus) }
            }
            DesktopAttentionWindowEffect(attentionWiring, window)
            // A deleted account resets the shell, which closes the settings and shows sign-up.
            key(settingsServices.accountDeletions) {
            DesktopShell(
                runtimeChannel = selection.channel,
                version = identity.packageVersion,
                preferences = preferences,
                onPreferencesChange = { changed ->
                    preferences = changed
                    preferenceStore.save(changed)
                },
                connection = runtime.connection,
                status = null,
                sessionActive = runtime.ownerId != null,
                busy = runtime.busy,
                onRetry = runtime::retryNow,
                updateBanner = { DesktopUpdaterBanner(updates) },
                settingsContent = {
                    DesktopSettingsPane(runtime, settingsServices, updates, attentionWiring, voiceIo, voiceWiring.voiceIoState, preferences) { changed ->
                        preferences = changed.also(preferenceStore::save)
                    }
                },
                contactPane = { DesktopContactPaneWithMap(runtime) { DesktopRuntimeContactPane(runtime, cardBackgrounds = settingsServices.contactCardBackgrounds()) } },
                conversationPane = {
                    DesktopConversationWiring(runtime, voiceWiring, preferences.dictationLanguage) { language ->
                        preferences = preferences.copy(dictationLanguage = language).also(preferenceStore::save)
                    }
                },
            )
            }
        }
    }
    // Wirings close before the runtime they depend on, and instance ownership is released last,
    // before exit 0.
    updates.close()
    attentionWiring.close()
    voiceWiring.close()
    runtime.close()
    owner.close()
    exitProcess(0)
}
