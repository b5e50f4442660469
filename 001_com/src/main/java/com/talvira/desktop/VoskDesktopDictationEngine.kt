/*
 * Runs offline dictation by capturing 16 kHz mono 16-bit microphone audio and streaming it to one
 * or two Vosk recognizers on a single background daemon thread. start checks that the needed model
 * exists, opens a session through the session gate and submits recognize. stop and cancel go
 * through the same gate and then stop the capture line so the blocking read loop ends. Whenever
 * any recognizer completes a phrase, the best-scoring parsed candidate is delivered, and a final
 * result follows after the loop. The microphone choice and sensitivity sit in an atomic reference
 * that each session reads once, and companion functions locate model folders and score Vosk JSON.
 */
package com.talvira.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine
import org.json.JSONObject
import org.vosk.LibVosk
import org.vosk.LogLevel
import org.vosk.Model
import org.vosk.Recognizer

/**
 * The constructor is private, so instances come only from the companion discover functions. Both
 * paths may be null, and a null path simply counts as an unavailable language.
 */
internal class VoskDesktopDictationEngine private constructor(
    private val russianModel: Path?,
    private val englishModel: Path?,
) : DesktopDictationEngine, DesktopDictationAudioConfigurationAware {
    /**
     * Computed once at construction, so a model installed later is not seen until a new engine is
     * discovered.
     */
    override val availability = DesktopDictationAvailability(
        russian = russianModel.isCompleteVoskModel(),
        english = englishModel.isCompleteVoskModel(),
    )

    /**
     * One thread means recognition sessions run strictly one after another, and the daemon flag
     * keeps a stuck session from holding the JVM open.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "talvira-offline-dictation").apply { isDaemon = true }
    }
    private val sessions = DesktopDictationSessionGate(availability)
    /**
     * Stop and close run in separate runCatching blocks, so a failing stop still lets close be
     * attempted.
     */
    private val captureLifecycle = DesktopDictationCaptureLifecycle<TargetDataLine> { line ->
        runCatching { line.stop() }
        runCatching { line.close() }
    }
    /**
     * Holds the most recently submitted future, used only by close to interrupt a running
     * recognition.
     */
    @Volatile
    private var task: Future<*>? = null
    /**
     * A null mixer means the system default capture line is used.
     */
    private val audioConfiguration = AtomicReference(
        DesktopDictationAudioConfiguration(mixer = null, sensitivity = DesktopMicrophoneSensitivity()),
    )

    override fun updateAudioConfiguration(
        mixer: Mixer.Info?,
        sensitivity: DesktopMicrophoneSensitivity,
    ) {
        // A session already running keeps the configuration it read at its start, so a change
        // applies from the next session.
        audioConfiguration.set(
            DesktopDictationAudioConfiguration(
                mixer = mixer,
                sensitivity = sensitivity.sanitized(),
            ),
        )
    }

    override fun start(
        ownerId: String,
        language: DesktopDictationLanguage,
        onState: (DesktopDictationState) -> Unit,
        onFinalText: (String, String) -> Unit,
    ) {
        // With a model missing, Failed is reported synchronously on the caller's thread and
        // nothing is submitted.
        if (!availability.supports(language)) {
            onState(
                DesktopDictationState(
                    availability = availability,
                    phase = DesktopDictationPhase.Failed,
                    ownerId = ownerId,
                    language = language,
                    error = missingModelMessage(language),
                ),
            )
            return
        }
        // A null from begin means no session was opened, so no work is queued.
        val session = sessions.begin(ownerId, language, onState, onFinalText) ?: return
        // Any Throwable is turned into a failure message, and complete is reached after both the
        // normal and the failing path.
        task = executor.submit {
            try {
                recognize(session)
            } catch (error: Throwable) {
                sessions.fail(session, dictationErrorMessage(error))
            }
            sessions.complete(session)
        }
    }

    override fun stop() {
        // The line is touched only when the gate reports a session to stop. Stopping it unblocks
        // the read in recognize.
        sessions.requestStop() ?: return
        captureLifecycle.stop()
    }

    override fun cancel() {
        sessions.cancel() ?: return
        captureLifecycle.stop()
    }

    private fun recognize(session: DesktopDictationSessionGate.Session) {
        // Set on every run so native Vosk logging stays at warnings before any model loads.
        LibVosk.setLogLevel(LogLevel.WARNINGS)
        // requireNotNull cannot trip once start has passed, because availability is false for a
        // null path. Auto needs both models.
        val paths = when (session.language) {
            DesktopDictationLanguage.Auto -> listOf(requireNotNull(russianModel), requireNotNull(englishModel))
            DesktopDictationLanguage.Russian -> listOf(requireNotNull(russianModel))
            DesktopDictationLanguage.English -> listOf(requireNotNull(englishModel))
        }
        val models = mutableListOf<Model>()
        val gainProcessor = DesktopMicrophoneGainProcessor()
        val selectedAudio = audioConfiguration.get()
        try {
            // Checking between loads lets a cancel during slow model loading skip the rest, while
            // the outer finally still closes any models already loaded.
            paths.forEach { path ->
                if (!sessions.isListening(session)) return
                models += Model(path.toString())
            }
            if (!sessions.isListening(session)) return
            // setWords(true) makes each result carry a per-word array with conf values, which
            // parseVoskResult averages.
            val recognizers = models.map { model ->
                Recognizer(model, SAMPLE_RATE).apply { setWords(true) }
            }
            var line: TargetDataLine? = null
            try {
                // 16000 Hz, 16-bit, mono, signed, little-endian, matching the recognizer rate and
                // the gain processor's PCM16 little-endian input.
                val format = AudioFormat(
                    SAMPLE_RATE,
                    16,
                    1,
                    true,
                    false,
                )
                val info = DataLine.Info(TargetDataLine::class.java, format)
                val mixerInfo = selectedAudio.mixer
                val selectedMixer = mixerInfo?.let { AudioSystem.getMixer(it) }
                // With a chosen mixer, support is checked on that mixer only. Otherwise the
                // system-wide check is used.
                val lineSupported = selectedMixer?.isLineSupported(info) ?: AudioSystem.isLineSupported(info)
                require(lineSupported) { "The selected microphone does not support dictation audio" }
                val openedLine = (selectedMixer?.getLine(info) ?: AudioSystem.getLine(info)) as TargetDataLine
                // Assigned before activation so the inner finally releases the line even when
                // activation fails or declines.
                line = openedLine
                // The permitted check lets a stop that arrives before opening skip open and start.
                // A false result ends the session without capturing.
                if (!captureLifecycle.activate(
                        candidate = openedLine,
                        permitted = { sessions.isListening(session) },
                        open = { activeLine -> activeLine.open(format) },
                        start = TargetDataLine::start,
                    )
                ) {
                    return
                }
                if (!sessions.emitListening(session, 0f)) return
                // 4096 bytes hold 2048 samples, about 128 ms of audio at 16 kHz.
                val buffer = ByteArray(4096)
                while (sessions.isListening(session)) {
                    // A read that throws after listening has ended becomes -1 and ends the loop
                    // normally. It is rethrown only while the session is still live.
                    val read = try {
                        openedLine.read(buffer, 0, buffer.size)
                    } catch (error: Exception) {
                        if (sessions.isListening(session)) throw error else -1
                    }
                    if (read < 0) break
                    if (read == 0) continue
                    val level = gainProcessor.processPcm16LittleEndian(buffer, read, selectedAudio.sensitivity)
                    sessions.emitListening(session, level)
                    // Every recognizer is fed the chunk, even after one has already completed a phrase.
                    var completedPhrase = false
                    // The call comes before || so a true value from an earlier recognizer never
                    // skips feeding this one.
                    recognizers.forEach { recognizer ->
                        completedPhrase = recognizer.acceptWaveForm(buffer, read) || completedPhrase
                    }
                    // Every recognizer's current result is scored, including those that did not
                    // finish a phrase, and a blank winner is dropped.
                    if (completedPhrase) {
                        selectVoskCandidate(
                            recognizers.map { parseVoskResult(it.result) },
                        ).takeIf { it.isNotBlank() }
                            ?.let { sessions.deliver(session, it) }
                    }
                }
                // If the gate no longer accepts the Processing phase, the flushed final result is
                // not delivered.
                if (!sessions.emit(session, DesktopDictationPhase.Processing)) return
                sessions.deliver(
                    session,
                    selectVoskCandidate(
                        recognizers.map { parseVoskResult(it.finalResult) },
                    ),
                )
            } finally {
                // Recognizers close before the outer finally closes the models they were built
                // from.
                recognizers.forEach { runCatching { it.close() } }
                line?.let(captureLifecycle::release)
            }
        } finally {
            models.forEach { runCatching { it.close() } }
        }
    }

    /**
     * Cancels the session, interrupts the running task and shuts the executor down. Later start
     * calls would have their submit rejected.
     */
    override fun close() {
        cancel()
        task?.cancel(true)
        executor.shutdownNow()
    }

    companion object {
        private const val SAMPLE_RATE = 16_000f

        fun discover(): VoskDesktopDictationEngine =
            discover(resourceRoot = discoverBundledResourceRoot())

        internal fun discover(resourceRoot: Path): VoskDesktopDictationEngine {
            // Makes the model paths absolute, so native loading does not depend on the working
            // directory at load time.
            val normalizedResourceRoot = resourceRoot.toAbsolutePath().normalize()
            val modelRoot = normalizedResourceRoot.resolve("speech-models")
            return discover(
                russianModel = modelRoot.resolve(RUSSIAN_MODEL_DIRECTORY),
                englishModel = modelRoot.resolve(ENGLISH_MODEL_DIRECTORY),
            )
        }

        internal fun discover(
            russianModel: Path?,
            englishModel: Path?,
        ): VoskDesktopDictationEngine =
            VoskDesktopDictationEngine(
                russianModel = russianModel,
                englishModel = englishModel,
            )

        internal fun discoverBundledModelRoot(): Path =
            discoverBundledResourceRoot().resolve("speech-models")

        internal fun discoverBundledAvailability(): DesktopDictationAvailability {
            val modelRoot = discoverBundledModelRoot()
            return DesktopDictationAvailability(
                russian = modelRoot.resolve(RUSSIAN_MODEL_DIRECTORY).isCompleteVoskModel(),
                english = modelRoot.resolve(ENGLISH_MODEL_DIRECTORY).isCompleteVoskModel(),
            )
        }

        private fun discoverBundledResourceRoot(): Path {
            // When this property is set and not blank, it decides the resource root.
            System.getProperty("compose.application.resources.dir")
                ?.takeIf { it.isNotBlank() }
                ?.let { return Path.of(it) }
            return developmentResourceRoot()
        }

        /**
         * Tries the module path relative to the repository root, then relative to the module
         * itself. If neither exists, the first is returned anyway and the models simply report as
         * unavailable.
         */
        private fun developmentResourceRoot(): Path {
            val candidates = listOf(
                Path.of("desktopApp", "src", "main", "appResources"),
                Path.of("src", "main", "appResources"),
            )
            return candidates.firstOrNull { Files.isDirectory(it) }
                ?: Path.of("desktopApp", "src", "main", "appResources")
        }

        private fun missingModelMessage(language: DesktopDictationLanguage): String =
            when (language) {
                DesktopDictationLanguage.Auto -> "Для режима «Авто» нужны обе локальные модели: русский и English."
                DesktopDictationLanguage.Russian -> "Локальная модель русского языка не установлена."
                DesktopDictationLanguage.English -> "Local English dictation model is not installed."
            }

        private const val RUSSIAN_MODEL_DIRECTORY = "vosk-model-small-ru-0.22"
        private const val ENGLISH_MODEL_DIRECTORY = "vosk-model-small-en-us-0.15"

        /**
         * Only SecurityException gets the microphone-access message. Every other error gets the
         * generic microphone-and-model message.
         */
        private fun dictationErrorMessage(error: Throwable): String =
            if (error is SecurityException) {
                "Windows запретила доступ к микрофону для локальной диктовки."
            } else {
                "Локальная диктовка не запустилась. Проверьте микрофон и языковую модель."
            }

        /**
         * Scores one Vosk JSON result by the mean per-word conf, skipping missing or non-finite
         * values. Example: confs 0.9 and 0.7 give 0.8. Text without a word array scores 0.01, so a
         * word-scored candidate with a higher mean beats it, and blank text scores 0.0.
         */
        private fun parseVoskResult(json: String): VoskCandidate {
            val response = JSONObject(json)
            val text = normalizeVoskTranscript(response.optString("text", "").trim())
            val words = response.optJSONArray("result")
            if (words == null || words.length() == 0) {
                return VoskCandidate(
                    text = text,
                    confidence = if (text.isBlank()) 0.0 else 0.01,
                )
            }
            var total = 0.0
            var count = 0
            for (index in 0 until words.length()) {
                val confidence = words.optJSONObject(index)?.optDouble("conf", Double.NaN)?.takeIf(Double::isFinite) ?: continue
                total += confidence
                count++
            }
            return VoskCandidate(
                text = text,
                confidence = if (count == 0) 0.0 else total / count,
            )
        }

        /**
         * Picks the highest confidence and breaks ties by longer text. Example: (0.8, "hello") and
         * (0.8, "hello there") give "hello there". An empty list gives an empty string.
         */
        private fun selectVoskCandidate(candidates: List<VoskCandidate>): String =
            candidates
                .maxWithOrNull(compareBy<VoskCandidate> { it.confidence }.thenBy { it.text.length })
                ?.text
                .orEmpty()
    }
}

/**
 * True only for a directory laid out as a Vosk model: libvosk refuses a folder without the
 * acoustic model (am/final.mdl, or final.mdl in the old flat layout), its configuration and a
 * decoding graph.
 */
internal fun Path?.isCompleteVoskModel(): Boolean {
    // A null path or a path that is not a directory fails at once.
    if (this == null || !Files.isDirectory(this)) return false
    val acousticModel = Files.isRegularFile(resolve("am").resolve("final.mdl")) ||
        Files.isRegularFile(resolve("final.mdl"))
    val configuration = Files.isRegularFile(resolve("conf").resolve("model.conf")) ||
        Files.isRegularFile(resolve("mfcc.conf"))
    // Accepts a graph folder with HCLG.fst, or with both HCLr.fst and Gr.fst, or HCLG.fst directly
    // in the model root.
    val graph = resolve("graph").let { graph ->
        Files.isRegularFile(graph.resolve("HCLG.fst")) ||
            (Files.isRegularFile(graph.resolve("HCLr.fst")) && Files.isRegularFile(graph.resolve("Gr.fst")))
    } || Files.isRegularFile(resolve("HCLG.fst"))
    return acousticModel && configuration && graph
}
