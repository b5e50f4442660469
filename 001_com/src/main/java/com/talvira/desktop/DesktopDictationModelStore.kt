/*
 * Tracks, for each dictation language, where a complete model lives and the state of its download
 * and install, guarded by the object's monitor. Every change is pushed to onState as the full
 * list. Lookup prefers the installed directory, then the legacy one, then the bundled one, and
 * accepts only complete Vosk layouts. install claims the language under the lock, then downloads,
 * unpacks and moves files outside it, taking the lock only briefly for progress and phase updates.
 * It ends Idle or Failed, and its partial and staging files are removed either way.
 */
package com.talvira.desktop

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.zip.ZipInputStream

/**
 * Finds the dictation models (installed, legacy or bundled), publishes one
 * [DesktopDictationModelItemState] per language and installs a verified archive from the package
 * source: bounded unzip into a staging directory, the Vosk layout check, then a move to
 * `<models>/<storageDirectory>`. After a successful [install] the caller rebuilds the engine with
 * [discoverEngine].
 */
internal class DesktopDictationModelStore(
    private val modelsRoot: Path = defaultVoiceRoot().resolve("speech-models"),
    private val source: DesktopDictationModelPackageSource = DisabledDesktopDictationModelPackageSource,
    private val bundledModelRoot: Path = VoskDesktopDictationEngine.discoverBundledModelRoot(),
    private val onState: (List<DesktopDictationModelItemState>) -> Unit = {},
) {
    // Every language gets a default state up front. Keys are only replaced, never added or
    // removed.
    private val states = DesktopDictationModelLanguage.entries
        .associateWith { DesktopDictationModelItemState(it) }
        .toMutableMap()

    init {
        // Runs refresh from the constructor, so onState is already called once during
        // construction.
        refresh()
    }

    val configured: Boolean get() = source.configured

    // Returns a copy, so callers never see later map updates.
    @Synchronized fun snapshot(): List<DesktopDictationModelItemState> = states.values.toList()

    /** Re-reads the model directories; a running download keeps its phase and progress. */
    @Synchronized fun refresh() {
        // Only storage is replaced. Phase, progress and error of a running install are kept.
        DesktopDictationModelLanguage.entries.forEach { language ->
            states[language] = states.getValue(language).copy(storage = locate(language)?.first ?: DesktopDictationModelStorage.Missing)
        }
        publish()
    }

    // Reads the disk directly on each call, without the lock.
    fun modelDirectory(language: DesktopDictationModelLanguage): Path? = locate(language)?.second

    // Builds a new engine on each call. A language without a complete model passes null.
    fun discoverEngine(): VoskDesktopDictationEngine =
        VoskDesktopDictationEngine.discover(
            russianModel = modelDirectory(DesktopDictationModelLanguage.Russian),
            englishModel = modelDirectory(DesktopDictationModelLanguage.English),
        )

    /**
     * Blocking; run it off the UI thread. Returns the final state of [language]; a second call
     * while one is running returns the running state at once.
     */
    fun install(language: DesktopDictationModelLanguage): DesktopDictationModelItemState {
        // The check and the claim happen in one synchronized block, so a second concurrent call
        // for the same language sees Downloading and returns. Different languages use separate
        // paths and can install in parallel.
        synchronized(this) {
            val current = states.getValue(language)
            if (current.phase == DesktopDictationModelPhase.Downloading || current.phase == DesktopDictationModelPhase.Installing) {
                return current
            }
            update(language) { it.copy(phase = DesktopDictationModelPhase.Downloading, bytesCompleted = 0L, byteLength = null, error = null) }
        }
        val partial = modelsRoot.resolve("${language.storageDirectory}.zip.partial")
        val staging = modelsRoot.resolve("${language.storageDirectory}.staging")
        try {
            Files.createDirectories(modelsRoot)
            // Leftovers from an earlier interrupted run are removed before downloading.
            Files.deleteIfExists(partial)
            deleteTree(staging)
            // Progress arrives on the download thread, and each update takes the lock and
            // publishes.
            val descriptor = source.downloadVerifiedManifestArtifact(language, partial) { done, total ->
                synchronized(this) { update(language) { it.copy(bytesCompleted = done, byteLength = total) } }
            }
            // A failed require throws an IllegalArgumentException, not an IOException, so the user
            // sees the generic message.
            require(descriptor.language == language) { "Model package language mismatch" }
            synchronized(this) { update(language) { it.copy(phase = DesktopDictationModelPhase.Installing) } }
            unzipBounded(partial, staging, descriptor)
            val unpacked = staging.resolve(descriptor.rootDirectory)
            require(unpacked.isCompleteVoskModel()) { "Model archive is not a complete Vosk model" }
            val target = modelsRoot.resolve(language.storageDirectory)
            // The previous install is moved aside first, so the target never mixes two models.
            if (Files.exists(target)) Files.move(target, staging.resolve("previous"), StandardCopyOption.ATOMIC_MOVE)
            // Both moves stay within modelsRoot. A previous model moved into staging is deleted by
            // the finally block. A filesystem without atomic move throws an IOException here, and
            // that exception's message is then shown.
            Files.move(unpacked, target, StandardCopyOption.ATOMIC_MOVE)
            synchronized(this) {
                update(language) { it.copy(storage = DesktopDictationModelStorage.Installed, phase = DesktopDictationModelPhase.Idle, error = null) }
                return states.getValue(language)
            }
        } catch (error: Exception) {
            // Only IOException messages reach the user. Any other exception, or an IOException
            // without a message, gives the generic text.
            val message = (error as? IOException)?.message ?: "Не удалось загрузить или установить языковую модель."
            synchronized(this) {
                update(language) {
                    it.copy(
                        storage = locate(language)?.first ?: DesktopDictationModelStorage.Missing,
                        phase = DesktopDictationModelPhase.Failed,
                        error = message,
                    )
                }
                return states.getValue(language)
            }
        } finally {
            // Runs after either return, inside its own runCatching, so a cleanup error never
            // replaces the returned state.
            runCatching { Files.deleteIfExists(partial) }
            runCatching { deleteTree(staging) }
        }
    }

    // The list order sets the precedence. For example, with both an installed and a bundled
    // complete model, the result is Installed and the installed path.
    private fun locate(language: DesktopDictationModelLanguage): Pair<DesktopDictationModelStorage, Path>? =
        listOf(
            DesktopDictationModelStorage.Installed to modelsRoot.resolve(language.storageDirectory),
            DesktopDictationModelStorage.Legacy to modelsRoot.resolve(language.legacyDirectory),
            DesktopDictationModelStorage.Bundled to bundledModelRoot.resolve(language.legacyDirectory),
        ).firstOrNull { (_, path) -> path.isCompleteVoskModel() }

    private fun update(
        language: DesktopDictationModelLanguage,
        change: (DesktopDictationModelItemState) -> DesktopDictationModelItemState,
    ) {
        // Callers must hold the lock. refresh is synchronized and install wraps each call, so
        // onState is also invoked while the lock is held.
        states[language] = change(states.getValue(language))
        publish()
    }

    private fun publish() = onState(states.values.toList())

    private fun unzipBounded(archive: Path, staging: Path, descriptor: DesktopDictationModelPackage) {
        val root = staging.resolve(descriptor.rootDirectory).normalize()
        // The root must be a direct child of staging. "model" passes, while "a/b" (parent
        // staging/a) or ".." is rejected.
        require(root.parent == staging.normalize()) { "Model archive root is invalid" }
        Files.createDirectories(root)
        var entries = 0
        var expanded = 0L
        ZipInputStream(Files.newInputStream(archive).buffered()).use { zip ->
            val buffer = ByteArray(65536)
            while (true) {
                val entry = zip.nextEntry ?: break
                // The count is incremented before the check. With maximumEntries 3, the fourth
                // entry throws.
                entries += 1
                require(entries <= descriptor.maximumEntries) { "Model archive has too many entries" }
                // Names must begin with the root followed by "/", so an entry named exactly as the
                // root, or outside it, is rejected.
                val name = entry.name
                // Everything stays under the root directory: no absolute names, no '..', no
                // backslashes.
                require(
                    name.startsWith(descriptor.rootDirectory + "/") &&
                        '\\' !in name &&
                        name.split('/').none { it == ".." || it == "." },
                ) { "Model archive entry escapes its root" }
                // A second check on the normalized path, made after the name rules.
                val target = staging.resolve(name).normalize()
                require(target.startsWith(root)) { "Model archive entry escapes its root" }
                if (entry.isDirectory) {
                    Files.createDirectories(target)
                    continue
                }
                Files.createDirectories(target.parent)
                // CREATE_NEW makes a repeated file entry fail with an IOException instead of
                // overwriting the file.
                Files.newOutputStream(target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE).use { output ->
                    while (true) {
                        val read = zip.read(buffer)
                        if (read < 0) break
                        // The total covers all entries and is checked before a chunk is written.
                        // With a bound of 100 and chunks of 64 and 40, the total 104 throws before
                        // the second chunk is written.
                        expanded += read
                        require(expanded <= descriptor.expandedByteLength) { "Model archive expands beyond its bound" }
                        output.write(buffer, 0, read)
                    }
                }
            }
        }
        // An archive without any entries is rejected even if it downloaded and verified.
        require(entries > 0) { "Model archive is empty" }
    }

    private fun deleteTree(path: Path) {
        if (!Files.exists(path)) return
        // Reverse path order deletes children before their parent directories, so each directory
        // is empty when it is deleted.
        Files.walk(path).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
    }
}
