/*
 * Runs an update flow for the desktop app on Windows: it restores saved updater state, fetches and
 * verifies a manifest wrapper, downloads and verifies the offered MSI, and hands it to an
 * installer launcher through a one-use handoff record. Work started by the user runs one task at a
 * time on a single worker thread, and the busy flag turns away a second request while one is
 * running. The volatile offer and ready fields carry the accepted manifest and the verified
 * artifact from checkForUpdate to download to confirmInstall. Every state change goes through
 * publish, which forwards it to onState through dispatch. close stops the worker and silences the
 * listener.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.DisabledProductionAuthenticodeVerifier
import com.talvira.desktop.core.integration.IsolatedQaConfig
import com.talvira.desktop.core.integration.JdkWindowsUpdateHttpTransport
import com.talvira.desktop.core.integration.NativeWindowsMsiIdentityInspector
import com.talvira.desktop.core.integration.WindowsAuthenticodeVerifier
import com.talvira.desktop.core.integration.WindowsMsiIdentityInspector
import com.talvira.desktop.core.integration.WindowsReadyArtifact
import com.talvira.desktop.core.integration.WindowsUpdateArtifactVerifier
import com.talvira.desktop.core.integration.WindowsUpdateDownloadResult
import com.talvira.desktop.core.integration.WindowsUpdateDownloader
import com.talvira.desktop.core.integration.WindowsUpdateHandoffStatus
import com.talvira.desktop.core.integration.WindowsUpdateHandoffStore
import com.talvira.desktop.core.integration.WindowsUpdateManifestVerifier
import com.talvira.desktop.core.integration.WindowsUpdateOffer
import com.talvira.desktop.core.integration.WindowsUpdatePrivateFiles
import com.talvira.desktop.core.integration.WindowsUpdateTrustRegistry
import com.talvira.desktop.core.integration.WindowsUpdateTrustedOlderReleaseException
import com.talvira.desktop.core.integration.WindowsUpdaterState
import com.talvira.desktop.core.integration.WindowsUpdaterStateStore

import java.awt.EventQueue
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A null config leaves wrapperFetcher null by default, which turns the whole updater off:
 * restoreLocalState returns Disabled and checkForUpdate does nothing. By default dispatch posts to
 * the AWT event thread through EventQueue.invokeLater, and installs go to
 * DisabledDesktopMsiInstallerLauncher.
 */
internal class DesktopWindowsUpdater(
    private val config: IsolatedQaConfig?,
    dataRoot: Path,
    private val onState: (DesktopUpdaterUiState) -> Unit,
    private val wrapperFetcher: DesktopUpdaterWrapperFetcher? = config?.let(::JdkQaUpdaterWrapperFetcher),
    trustRegistry: WindowsUpdateTrustRegistry = WindowsUpdateTrustRegistry.qaOnlyDefault(),
    private val authenticodeVerifier: WindowsAuthenticodeVerifier =
        DisabledProductionAuthenticodeVerifier,
    private val msiIdentityInspector: WindowsMsiIdentityInspector = NativeWindowsMsiIdentityInspector,
    allowLegacySchema1ForQa: Boolean = true,
    private val clock: Clock = Clock.systemUTC(),
    private val dispatch: (() -> Unit) -> Unit = { task -> EventQueue.invokeLater { task() } },
    private val installerLauncher: DesktopMsiInstallerLauncher =
        DisabledDesktopMsiInstallerLauncher,
    private val onInstallerStarted: () -> Unit = {},
    private val installedVersion: String = DesktopApplicationIdentity.current.packageVersion,
    private val installedReleaseSequence: Long =
        DesktopApplicationIdentity.current.releaseSequence,
) : AutoCloseable {
    // The state file, the cached wrapper, the handoff record and the downloads directory all live
    // under this one directory.
    private val updaterRoot: Path = dataRoot.resolve("updater")
    private val stateStore = WindowsUpdaterStateStore(
        updaterRoot.resolve("state.v1.json"),
        WindowsUpdaterState(
            installedReleaseSequence,
            installedVersion,
            0L,
            installedReleaseSequence,
        ),
    )
    // Holds the raw bytes of the last accepted wrapper whose target is not the installed release.
    // checkForUpdate writes it, restoreLocalState reads it back, and it is deleted once the target
    // is installed or a trusted older release is seen.
    private val acceptedWrapperPath: Path = updaterRoot.resolve("accepted-wrapper.v1.json")
    private val manifestVerifier = WindowsUpdateManifestVerifier(
        trustRegistry = trustRegistry,
        stateStore = stateStore,
        clock = clock,
        allowLegacySchema1ForQa = allowLegacySchema1ForQa,
    )
    private val artifactVerifier = WindowsUpdateArtifactVerifier(
        authenticodeVerifier = authenticodeVerifier,
        msiIdentityInspector = msiIdentityInspector,
    )
    private val handoffStore = WindowsUpdateHandoffStore(updaterRoot.resolve("handoff.v1.json"))
    // With a single thread, submitted tasks run one after another. The daemon flag keeps a running
    // task from holding the JVM open at exit.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "talvira-updater-qa").apply { isDaemon = true }
    }
    // Each entry point sets this with compareAndSet before submitting a task. The task clears it
    // on every exit path, or submit clears it when the task cannot run. later and
    // reopenDeferredOffer read it so they leave the state alone while a task is running.
    private val busy = AtomicBoolean(false)
    // download resets this to false and cancelDownload sets it to true. The downloader polls it
    // through cancelled::get.
    private val cancelled = AtomicBoolean(false)
    // Once this is true, submit drops new tasks and publish stops calling onState, even for values
    // dispatched earlier.
    private val closed = AtomicBoolean(false)

    @Volatile
    private var state: DesktopUpdaterUiState = DesktopUpdaterUiState.Disabled
    @Volatile
    private var offer: WindowsUpdateOffer? = null
    @Volatile
    private var activeDownloader: WindowsUpdateDownloader? = null
    @Volatile
    private var ready: WindowsReadyArtifact? = null
    // Stays false until restoreLocalState has loaded both stores. While it is false,
    // checkForUpdate returns at once, so a LocalStateRejected failure lasts for the life of this
    // instance.
    @Volatile
    private var localStateHealthy = false

    // Restoring runs in the constructor, so currentState reflects what is on disk as soon as
    // construction returns. onState still gets the value only later, through dispatch.
    init {
        state = restoreLocalState()
        publish(state)
    }

    // Picks the starting state. The choices, in order, are: a claimed handoff, then no cached
    // wrapper (Idle), then a cached wrapper. A cached wrapper gives UpToDate if its target is
    // already installed and Deferred otherwise.
    private fun restoreLocalState(): DesktopUpdaterUiState {
        if (wrapperFetcher == null) return DesktopUpdaterUiState.Disabled
        return try {
            // The handoff and the cached offer are both compared with this reconciled record, not
            // with the constructor arguments.
            val installedState = stateStore.reconcileInstalledRelease(
                installedReleaseSequence,
                installedVersion,
            )
            val handoff = handoffStore.load()
            localStateHealthy = true
            // A claimed handoff whose target matches the installed release means that install
            // finished, so its handoff record, cached wrapper and downloaded MSI are removed. A
            // claim for any other release keeps reporting HandoffRecorded.
            if (handoff?.status == WindowsUpdateHandoffStatus.CLAIMED) {
                if (handoff.targetReleaseSequence == installedState.currentInstalledReleaseSequence &&
                    handoff.targetVersion == installedState.currentInstalledVersion
                ) {
                    handoffStore.clear()
                    Files.deleteIfExists(acceptedWrapperPath)
                    deleteInstalledArtifactIfPrivate(handoff.artifactPath)
                    DesktopUpdaterUiState.UpToDate
                } else {
                    DesktopUpdaterUiState.HandoffRecorded(handoff.targetVersion)
                }
            } else if (!Files.isRegularFile(acceptedWrapperPath)) {
                DesktopUpdaterUiState.Idle
            } else {
                // The cached wrapper must be non-empty and at most 64 KiB.
                require(Files.size(acceptedWrapperPath) in 1L..65_536L) {
                    "Cached updater wrapper exceeds its bound"
                }
                // Any rejection from verification falls to the catch below and becomes
                // LocalStateRejected, not Idle.
                val restored = manifestVerifier.verifyCachedAcceptedOffer(
                    Files.readAllBytes(acceptedWrapperPath),
                )
                offer = restored
                // The cached offer may already be the installed release.
                if (restored.manifest.targetReleaseSequence ==
                    installedState.currentInstalledReleaseSequence &&
                    restored.manifest.targetVersion ==
                        installedState.currentInstalledVersion
                ) {
                    Files.deleteIfExists(acceptedWrapperPath)
                    offer = null
                    DesktopUpdaterUiState.UpToDate
                } else {
                    DesktopUpdaterUiState.Deferred(
                        restored.manifest.targetVersion,
                        restored.manifest.artifact.byteLength,
                    )
                }
            }
        } catch (_: Exception) {
            // A failure here, such as an unreadable store, an oversized wrapper or a rejected
            // cached offer, turns off checks and download retry.
            localStateHealthy = false
            DesktopUpdaterUiState.Failed(
                DesktopUpdaterFailure.LocalStateRejected,
                canRetryDownload = false,
            )
        }
    }

    // Deletes only direct children of updater/downloads. Example: with updaterRoot /d/updater,
    // /d/updater/downloads/a.msi is deleted. /d/updater/downloads/x/a.msi and
    // /d/updater/downloads/../a.msi, which normalizes to /d/updater/a.msi, are both kept.
    private fun deleteInstalledArtifactIfPrivate(path: Path) {
        val downloadsRoot = updaterRoot.resolve("downloads").toAbsolutePath().normalize()
        val candidate = path.toAbsolutePath().normalize()
        if (candidate.parent == downloadsRoot) Files.deleteIfExists(candidate)
    }

    fun currentState(): DesktopUpdaterUiState = state

    // A check may start only from Idle, UpToDate, or a Failed state that has no offer. A failure
    // with a stored offer goes through download instead, as retry shows.
    fun checkForUpdate() {
        val activeFetcher = wrapperFetcher ?: return
        if (!localStateHealthy) return
        if (state !is DesktopUpdaterUiState.Idle &&
            state !is DesktopUpdaterUiState.UpToDate &&
            !(state is DesktopUpdaterUiState.Failed && offer == null)
        ) return
        if (!busy.compareAndSet(false, true)) return
        submit {
            // Checking is published from inside the task, so a request turned away by busy or by a
            // closed executor publishes nothing.
            publish(DesktopUpdaterUiState.Checking)
            try {
                val wrapper = activeFetcher.fetch()
                val verified = manifestVerifier.verifyAcceptAndOffer(wrapper)
                // The target is compared with the constructor's installed values, not with the
                // reconciled store state.
                if (verified.manifest.targetReleaseSequence == installedReleaseSequence &&
                    verified.manifest.targetVersion == installedVersion
                ) {
                    Files.deleteIfExists(acceptedWrapperPath)
                    offer = null
                    ready = null
                    publish(DesktopUpdaterUiState.UpToDate)
                } else {
                    // The wrapper is stored before offer is set, so a restart can restore this
                    // offer as Deferred.
                    WindowsUpdatePrivateFiles.writeAtomic(acceptedWrapperPath, wrapper)
                    offer = verified
                    ready = null
                    publish(
                        DesktopUpdaterUiState.Offered(
                            verified.manifest.targetVersion,
                            verified.manifest.artifact.byteLength,
                        ),
                    )
                }
            } catch (_: DesktopUpdaterNoOfferException) {
                // The narrower exceptions are caught before IOException and Exception, so their
                // handlers take priority over the broad ones.
                publish(DesktopUpdaterUiState.UpToDate)
            } catch (_: WindowsUpdateTrustedOlderReleaseException) {
                // A trusted wrapper for an older release drops the local
                // cache and reports the installed app as up to date.
                Files.deleteIfExists(acceptedWrapperPath)
                offer = null
                ready = null
                publish(DesktopUpdaterUiState.UpToDate)
            } catch (_: IOException) {
                publish(DesktopUpdaterUiState.Failed(
                    DesktopUpdaterFailure.ManifestUnavailable,
                    canRetryDownload = false,
                ))
            } catch (_: InterruptedException) {
                // close calls shutdownNow, which interrupts the worker. Setting the interrupt flag
                // again keeps that signal for the thread.
                Thread.currentThread().interrupt()
                publish(DesktopUpdaterUiState.Failed(
                    DesktopUpdaterFailure.ManifestUnavailable,
                    canRetryDownload = false,
                ))
            } catch (_: Exception) {
                // Any other exception, such as a verification rejection, is reported as
                // ManifestRejected and not as a network problem.
                publish(DesktopUpdaterUiState.Failed(
                    DesktopUpdaterFailure.ManifestRejected,
                    canRetryDownload = false,
                ))
            } finally {
                busy.set(false)
            }
        }
    }

    // Needs a stored offer, and a state of Offered or a Failed that allows retry. The offer is
    // captured in accepted, so the task works on one manifest even if offer changes later.
    fun download() {
        val accepted = offer ?: return
        val current = state
        if (current !is DesktopUpdaterUiState.Offered &&
            !(current is DesktopUpdaterUiState.Failed && current.canRetryDownload)
        ) return
        if (!busy.compareAndSet(false, true)) return
        // Reset before submitting, so a cancel left over from an earlier attempt does not stop
        // this download.
        cancelled.set(false)
        submit {
            val result = try {
                // Each attempt builds a new downloader under updater/downloads, the same directory
                // that deleteInstalledArtifactIfPrivate limits its deletes to.
                val downloader = WindowsUpdateDownloader(
                    root = updaterRoot.resolve("downloads"),
                    transport = JdkWindowsUpdateHttpTransport(),
                )
                // Made visible so cancelDownload and close can stop the transfer in progress. The
                // inner finally clears it however the download ends.
                activeDownloader = downloader
                try {
                    downloader.download(
                        offer = accepted,
                        cancelled = cancelled::get,
                        onProgress = { progress ->
                            publish(DesktopUpdaterUiState.Downloading(
                                accepted.manifest.targetVersion,
                                progress.bytesDownloaded,
                                progress.byteLength,
                            ))
                        },
                    )
                } finally {
                    activeDownloader = null
                }
            } catch (_: Exception) {
                // Here busy is cleared by hand, because return@submit leaves the task and no outer
                // finally covers this path.
                publish(DesktopUpdaterUiState.Failed(
                    DesktopUpdaterFailure.DownloadFailed,
                    canRetryDownload = true,
                ))
                busy.set(false)
                return@submit
            }
            // Any result other than Completed returns to Offered, so the user can start the
            // download again.
            if (result !is WindowsUpdateDownloadResult.Completed) {
                publish(DesktopUpdaterUiState.Offered(
                    accepted.manifest.targetVersion,
                    accepted.manifest.artifact.byteLength,
                ))
                busy.set(false)
                return@submit
            }
            try {
                publish(DesktopUpdaterUiState.Verifying(
                    accepted.manifest.targetVersion,
                    accepted.manifest.artifact.byteLength,
                ))
                // ready is set only after verification succeeds, so reopenDeferredOffer and
                // confirmInstall never see an artifact that has not been checked.
                ready = artifactVerifier.verify(accepted, result.path)
                publish(
                    DesktopUpdaterUiState.Ready(
                        accepted.manifest.targetVersion,
                        accepted.manifest.artifact.byteLength,
                    ),
                )
            } catch (_: Exception) {
                publish(DesktopUpdaterUiState.Failed(
                    DesktopUpdaterFailure.ArtifactRejected,
                    canRetryDownload = true,
                ))
            } finally {
                busy.set(false)
            }
        }
    }

    // The flag also covers the gap before activeDownloader is assigned. A download that starts in
    // that gap sees cancelled already set.
    fun cancelDownload() {
        cancelled.set(true)
        activeDownloader?.cancelCurrent()
    }

    // The choice follows from whether an offer exists: no offer means the manifest step failed, so
    // that step runs again.
    fun retry() {
        if (offer == null) checkForUpdate() else download()
    }

    // Changes only the published state. No files are touched, so the cached wrapper still restores
    // this offer as Deferred after a restart.
    fun later() {
        val accepted = offer ?: return
        // Deferring is ignored while a worker task is running.
        if (busy.get()) return
        publish(
            DesktopUpdaterUiState.Deferred(
                accepted.manifest.targetVersion,
                accepted.manifest.artifact.byteLength,
            ),
        )
    }

    // Returns to Ready when a verified artifact is kept, and to Offered otherwise.
    fun reopenDeferredOffer() {
        val accepted = offer ?: return
        // Only a deferred offer with no running worker task is reopened.
        if (busy.get() || state !is DesktopUpdaterUiState.Deferred) return
        // Reopening never claims a handoff; confirmInstall reverifies the
        // artifact before doing so.
        publish(
            if (ready != null) {
                DesktopUpdaterUiState.Ready(
                    accepted.manifest.targetVersion,
                    accepted.manifest.artifact.byteLength,
                )
            } else {
                DesktopUpdaterUiState.Offered(
                    accepted.manifest.targetVersion,
                    accepted.manifest.artifact.byteLength,
                )
            },
        )
    }

    // Needs Ready state, a verified artifact, an accepted offer and no running task. If any of
    // these is missing, the call does nothing.
    fun confirmInstall() {
        if (state !is DesktopUpdaterUiState.Ready) return
        val verified = ready ?: return
        val accepted = offer ?: return
        if (!busy.compareAndSet(false, true)) return
        submit {
            try {
                // Reverify immediately before creating the one-use authorization.
                // This rejects any download that changed while the user decided.
                val beforeClaim = artifactVerifier.verify(accepted, verified.path)
                // The handoff record is built from the freshly reverified artifact, not from the
                // earlier ready value.
                val prepared = handoffStore.prepare(beforeClaim)
                // A null claim raises IllegalStateException, which ends in HandoffFailed without
                // launching anything.
                val claimed = checkNotNull(handoffStore.claimOnce(prepared.handoffId)) {
                    "Updater handoff was already consumed"
                }
                // The claimed file is verified once more. Its hash, length and MSI identity must
                // equal what the claim recorded, or require throws and the install is refused.
                val afterClaim = artifactVerifier.verify(accepted, claimed.artifactPath)
                require(
                    afterClaim.sha256 == claimed.artifactSha256 &&
                        afterClaim.byteLength == claimed.byteLength &&
                        afterClaim.msiIdentity == claimed.msiIdentity,
                ) { "Updater artifact changed after its one-use authorization" }
                // ready is cleared after launch, so a second confirmInstall finds no artifact. On
                // a restart, restoreLocalState reports HandoffRecorded until the installed release
                // matches.
                installerLauncher.launchInteractive(afterClaim.path)
                ready = null
                publish(
                    DesktopUpdaterUiState.HandoffRecorded(claimed.targetVersion),
                )
                // onInstallerStarted is sent through dispatch, so by default it runs on the AWT
                // event thread after the HandoffRecorded state was posted.
                dispatch(onInstallerStarted)
            } catch (_: Exception) {
                // The offer is kept but download retry is refused. A failed handoff leaves the
                // user at this state until the next restart restores state from disk.
                publish(DesktopUpdaterUiState.Failed(
                    DesktopUpdaterFailure.HandoffFailed,
                    canRetryDownload = false,
                ))
            } finally {
                busy.set(false)
            }
        }
    }

    // Callers have already set busy, so every path where the task will not run must clear it
    // again. That covers an updater already closed and an executor that throws from execute, for
    // example after shutdown.
    private fun submit(task: () -> Unit) {
        if (closed.get()) {
            busy.set(false)
            return
        }
        val rejected = runCatching { executor.execute(task) }.exceptionOrNull()
        if (rejected != null) busy.set(false)
    }

    // state changes at once on the calling thread, so currentState and the guards see it before
    // the listener does. onState runs later and only if the updater is still open.
    private fun publish(value: DesktopUpdaterUiState) {
        state = value
        dispatch {
            if (!closed.get()) onState(value)
        }
    }

    // compareAndSet makes repeated calls do nothing. shutdownNow interrupts the running task and
    // drops queued ones. Any busy flag left by dropped tasks no longer matters, because submit
    // rejects all later work.
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        activeDownloader?.cancelCurrent()
        executor.shutdownNow()
    }

    internal companion object {
        const val QaManifestPath: String = "/v1/qa/windows-updater/manifest"
    }
}
