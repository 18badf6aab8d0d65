/*
 * Speaks reminder text through Android text-to-speech, first probing every installed engine
 * service and choosing, for each supported language code, one engine plus a voice or locale. All
 * mutable engine, choice, focus and callback state is changed inside tasks posted to the single
 * speech handler thread, which keeps probing and playback in order; the volatile status fields are
 * for readers on other threads. refresh starts a probe: the default engine is created first, then
 * one engine per other package, and finishProbe fills choices once all have reported. play takes
 * transient audio focus and stores its callbacks under a fresh utterance id. Engine progress
 * callbacks act only while that id is still active, and stopNow clears it.
 */
package app.tvinfo.agent

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.util.Locale
import java.util.UUID

class ReminderSpeech(private val context: Context) {
    private val audio =
        context.getSystemService(AudioManager::class.java)

    /**
     * Language codes that have a choice, in the fixed order finishProbe tries them, because the
     * result map keeps insertion order.
     */
    @Volatile
    var languages: List<String> = emptyList()
        private set

    @Volatile
    var reason = "SPEECH_INITIALIZING"
        private set

    /**
     * Number of distinct packages that offered a TTS service at the last initialize.
     */
    @Volatile
    var engineCount = 0
        private set

    private data class Engine(val tts: TextToSpeech, var ready: Boolean = false)

    private data class Choice(
        val tts: TextToSpeech,
        val voice: Voice?,
        val locale: Locale
    )

    private val speechThread = HandlerThread("tvinfo-speech").also(HandlerThread::start)
    private val work = Handler(speechThread.looper)

    /**
     * Keyed by package name; the empty key holds the engine created without a package, meaning the
     * system default.
     */
    private val engines = linkedMapOf<String, Engine>()
    private var choices: Map<String, Choice> = emptyMap()
    private var closed = false
    /**
     * Each probe takes a new ticket, and close bumps it, so late init callbacks from shut-down
     * engines are ignored.
     */
    private var generation = 0

    private var active: String? = null
    private var focus: AudioFocusRequest? = null
    private var holdFocus = false
    private var onStart: (() -> Unit)? = null
    private var onDone: (() -> Unit)? = null
    private var onFailure: ((String) -> Unit)? = null
    @Volatile private var probing = false
    private var lastProbe = 0L

    init {
        ServiceAuthority.get(context).onQuiet { stop() }
        refresh()
    }

    private fun locale(code: String): Locale =
        Locale.forLanguageTag(
            when (code) {
                "zh-Hans" -> "zh-CN"
                "zh-Hant" -> "zh-TW"
                "en" -> "en-US"
                "ko" -> "ko-KR"
                else -> "ja-JP"
            }
        )

    fun refresh() {
        // Skipped while an utterance is active, because initialize shuts down every engine.
        work.post {
            if (!closed && active == null) initialize()
        }
    }

    private fun initialize() {
        // Shuts down and forgets the previous engines before creating new ones.
        val ticket = ++generation
        engines.values.forEach { engine -> runCatching { engine.tts.shutdown() } }
        engines.clear()
        choices = emptyMap()
        languages = emptyList()
        probing = true
        reason = "SPEECH_INITIALIZING"
        lastProbe = SystemClock.elapsedRealtime()

        // One package can expose several services, hence distinct.
        val packages = context.packageManager
            .queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
            .map { it.serviceInfo.packageName }
            .distinct()
        engineCount = packages.size
        if (packages.isEmpty()) {
            probing = false
            reason = "SPEECH_ENGINE_UNAVAILABLE"
            return
        }

        // Runs after the default engine reports and adds engines for the other packages. Example:
        // packages [A, B] with default A create only B, and finishProbe runs once B completes. If
        // the default engine failed to construct, its lookup is null and every package gets an
        // engine. The pending counter is touched only on the speech thread.
        fun probeLanguages() {
            val defaultEngine = engines[""]?.tts?.defaultEngine
            val alternatives = packages.filter { it != defaultEngine }
            if (alternatives.isEmpty()) finishProbe()
            else {
                var pending = alternatives.size
                alternatives.forEach { packageName ->
                    createEngine(packageName, ticket) {
                        if (--pending == 0) finishProbe()
                    }
                }
            }
        }

        createEngine("", ticket) { probeLanguages() }
    }

    private fun createEngine(packageName: String, ticket: Int, done: () -> Unit) {
        var finished = false
        // Whichever comes first, the init callback or the 10-second timeout, decides readiness.
        // Later calls, calls after close and calls from an older ticket do nothing. If
        // construction throws, there is no entry to mark, but done still runs so the probe can
        // finish.
        fun complete(status: Int) {
            if (closed || ticket != generation || finished) return
            finished = true
            engines[packageName]?.ready = status == TextToSpeech.SUCCESS
            done()
        }
        runCatching {
            val tts = TextToSpeech(
                context,
                { status -> work.post { complete(status) } },
                packageName.takeIf { it.isNotEmpty() }
            )
            engines[packageName] = Engine(tts)
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String) {
                    work.post {
                        // Each listener callback checks the active id, so events from a stopped or
                        // older utterance are dropped.
                        if (active == id) onStart?.invoke()
                    }
                }

                override fun onDone(id: String) {
                    work.post {
                        if (active == id) {
                            // The callback is read before stopNow clears it. With holdFocus set,
                            // focus stays held until the next default stopNow, such as the one at
                            // the start of play.
                            val callback = onDone
                            stopNow(!holdFocus)
                            callback?.invoke()
                        }
                    }
                }

                @Deprecated("Android legacy callback")
                override fun onError(id: String) = fail(id, "SPEECH_PLAYBACK_FAILED")

                override fun onError(id: String, errorCode: Int) =
                    fail(
                        id,
                        when (errorCode) {
                            TextToSpeech.ERROR_NETWORK, TextToSpeech.ERROR_NETWORK_TIMEOUT ->
                                "SPEECH_NETWORK_UNAVAILABLE"
                            TextToSpeech.ERROR_NOT_INSTALLED_YET ->
                                "SPEECH_LANGUAGE_DATA_MISSING"
                            else -> "SPEECH_PLAYBACK_FAILED"
                        }
                    )

                // Stopping a playing utterance from stopNow also reaches here, but active is
                // already null by then, so no failure is reported.
                override fun onStop(id: String, interrupted: Boolean) =
                    fail(id, "SPEECH_INTERRUPTED")
            })
            // An engine that never reports back is treated as failed.
            work.postDelayed({ complete(TextToSpeech.ERROR) }, 10_000L)
        }.onFailure { complete(TextToSpeech.ERROR) }
    }

    /**
     * For each language, only ready engines are checked. Installed voices of that language sort
     * offline first, then matching country, then higher quality. The first engine with a candidate
     * wins, unless its voice needs the network and a later engine's best one does not. Example:
     * ja-JP voices online q400 and offline q300 pick the offline voice.
     */
    private fun finishProbe() {
        val wanted = listOf("zh-Hans", "zh-Hant", "en", "ko", "ja")
        val resolved = mutableMapOf<String, Choice>()
        var dataMissing = false
        wanted.forEach { language ->
            val target = locale(language)
            engines.values.filter(Engine::ready).forEach { engine ->
                val tts = engine.tts
                val voices = runCatching { tts.voices.orEmpty() }.getOrDefault(emptySet())
                val candidates = voices
                    .filter { it.locale.language == target.language }
                    .filter { "notInstalled" !in it.features.orEmpty() }
                    .sortedWith(
                        compareBy(
                            Voice::isNetworkConnectionRequired,
                            { it.locale.country != target.country },
                            { -it.quality }
                        )
                    )
                if (candidates.isNotEmpty()) {
                    val candidate = Choice(tts, candidates.first(), target)
                    val current = resolved[language]
                    if (
                        current == null ||
                        (current.voice?.isNetworkConnectionRequired == true &&
                            candidates.first().isNetworkConnectionRequired.not())
                    ) resolved[language] = candidate
                } else if (voices.none { it.locale.language == target.language }) {
                    // The engine lists no voice for the language, so it falls back to locale
                    // support. A failed query counts as -2, and any non-negative result gives a
                    // locale-only choice if none exists yet.
                    val availability =
                        runCatching { tts.isLanguageAvailable(target) }.getOrDefault(-2)
                    if (availability >= 0) resolved.putIfAbsent(language, Choice(tts, null, target))
                    if (availability == TextToSpeech.LANG_MISSING_DATA) dataMissing = true
                } else dataMissing = true
            }
        }
        choices = resolved
        languages = resolved.keys.toList()
        probing = false
        // Checked in order: any resolved language wins, then total engine failure, then missing
        // data.
        reason = when {
            resolved.isNotEmpty() -> "SYSTEM_SPEECH_REQUIRES_DEVICE_TEST"
            !engines.values.any(Engine::ready) -> "SPEECH_ENGINE_INITIALIZATION_FAILED"
            dataMissing -> "SPEECH_LANGUAGE_DATA_MISSING"
            else -> "SPEECH_LANGUAGE_UNAVAILABLE"
        }
        lastProbe = SystemClock.elapsedRealtime()
    }

    /**
     * Returns a key such as "SYSTEM_SPEECH_REQUIRES_DEVICE_TEST:en,ja". After 30 seconds since the
     * last probe it schedules a reprobe and rechecks the conditions on the speech thread, since
     * they can change before the task runs. With no ready engine it rebuilds everything; otherwise
     * it only re-reads voices.
     */
    fun capabilityKey(): String {
        if (
            !probing &&
            SystemClock.elapsedRealtime() - lastProbe > 30_000L
        ) {
            work.post {
                if (
                    !closed &&
                    active == null &&
                    !probing &&
                    SystemClock.elapsedRealtime() - lastProbe > 30_000L
                ) {
                    if (engines.values.none { it.ready }) initialize() else finishProbe()
                }
            }
        }
        return reason + ":" + languages.joinToString(",")
    }

    /**
     * Posted because engine and focus callbacks can arrive off the speech thread; the callback is
     * taken before stopNow clears it.
     */
    private fun fail(id: String, code: String) {
        work.post {
            if (active == id) {
                val callback = onFailure
                stopNow()
                callback?.invoke(code)
            }
        }
    }

    private fun stopNow(releaseFocus: Boolean = true) {
        active = null
        onStart = null
        onDone = null
        onFailure = null
        // Stops every engine, not just the chosen one, since any of them may be speaking.
        engines.values.forEach { engine -> runCatching { engine.tts.stop() } }
        if (releaseFocus) {
            focus?.let(audio::abandonAudioFocusRequest)
            focus = null
        }
    }

    fun stop() {
        work.post { stopNow() }
    }

    fun close() {
        work.post {
            closed = true
            // Bumping the generation voids pending init callbacks and timeouts from the engines
            // about to be shut down.
            generation++
            stopNow()
            engines.values.forEach { engine -> engine.tts.shutdown() }
            engines.clear()
            languages = emptyList()
            // Messages posted after the quit are dropped, so later play calls never invoke their
            // callbacks.
            speechThread.quitSafely()
        }
    }

    fun play(
        text: String,
        language: String,
        holdFocus: Boolean = false,
        started: () -> Unit,
        completed: () -> Unit,
        failed: (String) -> Unit
    ) {
        work.post {
            // Cancels any earlier utterance without calling its callbacks, and releases held
            // focus.
            stopNow()
            if (!ServiceAuthority.get(context).allowed()) {
                failed("SERVICE_INACTIVE")
                return@post
            }
            val choice = choices[language]
            if (choice == null) {
                failed("SPEECH_LANGUAGE_UNAVAILABLE")
                return@post
            }
            // A zero media-stream volume is reported as muted instead of speaking silently.
            if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                failed("SPEECH_MUTED")
                return@post
            }

            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            val id = UUID.randomUUID().toString()
            // The listener runs on the speech handler, and any negative focus change counts as a
            // loss.
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener({ change ->
                    if (change < 0) fail(id, "SPEECH_FOCUS_LOST")
                }, work)
                .build()
            // The checks above report through failed directly, because no state is stored for this
            // utterance until focus is granted.
            if (
                audio.requestAudioFocus(request) !=
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            ) {
                failed("SPEECH_FOCUS_UNAVAILABLE")
                return@post
            }
            this.holdFocus = holdFocus
            focus = request
            active = id
            this.onStart = started
            this.onDone = completed
            this.onFailure = failed

            runCatching {
                val tts = choice.tts
                // A chosen voice is applied; otherwise the locale must be at least LANG_AVAILABLE.
                // A failed check throws into onFailure, and because active is already set, fail
                // reports the error and releases focus.
                choice.voice?.let { check(tts.setVoice(it) == TextToSpeech.SUCCESS) }
                    ?: check(tts.setLanguage(choice.locale) >= TextToSpeech.LANG_AVAILABLE)
                tts.setAudioAttributes(attributes)
                // QUEUE_FLUSH drops anything still queued on this engine.
                val result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
                check(result == TextToSpeech.SUCCESS)
            }.onFailure { fail(id, "SPEECH_PLAYBACK_FAILED") }
        }
    }
}
