/*
 * Drives the reminder display classes directly: PreparedReminderMedia.prepare with answers shaped
 * like the service's inline media, then ReminderOverlay, ReminderAudio and ReminderSpeech. Each
 * test appends callback names to the shared events list. Main-looper time moves only when a test
 * idles main, so every assertion sees just the callbacks run so far. Media is checked against its
 * sha256, its download host and its length before use. Audio focus is held or given back depending
 * on the reminder kind. Speech picks a voice per language tag and fails on a tag with no voice.
 */
package app.tvinfo.agent

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import app.tvinfo.core.AssetReference
import app.tvinfo.core.TextContent
import app.tvinfo.core.mediaPreparationFailure
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Duration
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * J7's display path, from behind the licence check: on a TV that has received no service
 * entitlement yet (the gate as the code leaves a new device), the reminder classes NativeAgent
 * executes a command with (media preparation, overlay, audio, speech) are driven directly.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReminderDisplayTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each use fetches the shadow of the main looper anew.
     */
    private val main get() = shadowOf(Looper.getMainLooper())
    /**
     * A thread-safe list, because the waits below read it while callbacks append to it.
     */
    private val events = CopyOnWriteArrayList<String>()

    /**
     * Lowercase hex of the SHA-256 digest: each byte is masked to 0..255 and printed as two
     * digits, so -1 becomes "ff".
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** The direct-transport answer of /media?transport=direct&kind=..., inline base64 as the service sends small media. */
    private fun material(kind: String, asset: AssetReference, bytes: ByteArray, duration: Int = 0) = JSONObject()
        .put("assetId", asset.assetId).put("assetVersion", 1).put("kind", kind).put("sha256", sha256(bytes))
        .put("bytes", bytes.size).put("durationSeconds", duration).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))

    /** As NativeAgent.execute prepares media: the licence check is rerun before each download. */
    private fun prepare(content: TextContent, seconds: Int, answer: (String) -> JSONObject) =
        PreparedReminderMedia.prepare(content, seconds, answer) { check(ServiceAuthority.get(context).allowed()) }

    /**
     * A 320x180 ARGB bitmap encoded as PNG. The test later checks the decoded width of 320.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Depth-first: returns the first view that is an instance of type, or null.
     */
    private fun find(view: View, type: Class<*>): View? = when {
        type.isInstance(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    @Test fun aCompositeReminderShowsItsMessageAndImageForItsSeconds() {
        ShadowSettings.setCanDrawOverlays(true)
        val image = AssetReference(UUID.randomUUID().toString(), 1)
        val content = TextContent("COMPOSITE", "喝水时间到了", image = image)
        val bytes = png()
        // The answer returns the same image material whatever kind prepare requests.
        val prepared = prepare(content, 10) { kind -> material(kind, image, bytes) }
        assertEquals(320, prepared.image!!.width)

        ReminderOverlay(context).show(content.message(), 10, false, { events += "drawn" }, { events += "failed" },
            prepared.image) { events += "lost:$it" }
        // 100 ms lets the posted draw run, after which only "drawn" may be recorded.
        main.idleFor(Duration.ofMillis(100))
        assertEquals(listOf("drawn"), events)
        assertTrue(LocalRig.overlayShows("喝水时间到了"))
        val picture = LocalRig.overlays().firstNotNullOf { find(it, ImageView::class.java) } as ImageView
        assertNotNull(picture.drawable)
        // NativeAgent closes it after displaySeconds; the overlay's own backstop follows 5 s later.
        main.idleFor(Duration.ofSeconds(9))
        assertTrue(LocalRig.overlayShows("喝水时间到了"))
        main.idleFor(Duration.ofSeconds(7))
        assertTrue(LocalRig.overlays().isEmpty())
        assertEquals(listOf("drawn"), events)
    }

    @Test fun mediaFailingItsChecksIsNotShownAndIsReportedAsUnavailable() {
        val audio = AssetReference(UUID.randomUUID().toString(), 1)
        // 2048 bytes counting 0..255 over and over, since toByte wraps.
        val clip = ByteArray(2048) { it.toByte() }
        val content = TextContent("AUDIO", assetId = audio.assetId, assetVersion = 1, fallbackText = "听一听")
        // Bytes that do not match their sha256.
        val tampered = assertThrows(IllegalStateException::class.java) {
            // clip + 1 appends one byte, so the hash covers 2049 bytes and does not match the 2048
            // sent.
            prepare(content, 10) { material(it, audio, clip, 3).put("sha256", sha256(clip + 1)) }
        }
        assertEquals("MEDIA_UNAVAILABLE", mediaPreparationFailure(tampered))
        // A download URL outside the trusted media host is never fetched.
        assertThrows(IllegalStateException::class.java) {
            // The inline data is removed, so the download URL is the only source left.
            prepare(content, 10) { material(it, audio, clip, 3).apply { remove("data") }
                .put("downloadUrl", "https://media.example.com/a?v=1")
                .put("downloadHeaders", JSONObject().put("x-bce-meta-download-token", "a".repeat(48))) }
        }
        // A clip that would outlast the reminder on screen.
        assertThrows(IllegalStateException::class.java) { prepare(content, 10) { material(it, audio, clip, 10) } }
        assertEquals(clip.size, prepare(content, 11) { material(it, audio, clip, 10) }.audio!!.size)
    }

    @Test fun audioPlaysAndAPauseReminderGivesBackAudioFocusWhenItEnds() {
        // Every MediaPlayer reports 3000 ms, so the clip completes within the 4 s idles below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        context.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        val manager = shadowOf(context.getSystemService(AudioManager::class.java))
        val audio = ReminderAudio(context)
        audio.play(ByteArray(64), true, { events += "started" }, { events += "completed" }) { events += "failed:$it" }
        main.idleFor(Duration.ofMillis(100))
        assertEquals(listOf("started"), events)
        // Kept to compare by identity with the request that is later abandoned.
        val focus = manager.lastAudioFocusRequest.audioFocusRequest
        main.idleFor(Duration.ofSeconds(4))
        assertEquals(listOf("started", "completed"), events)
        // A pause reminder keeps others quiet until it closes; closing gives the focus back.
        assertNull(manager.lastAbandonedAudioFocusRequest)
        audio.stop(); main.idle()
        assertSame(focus, manager.lastAbandonedAudioFocusRequest)

        // A banner reminder gives it back as soon as the clip ends.
        audio.play(ByteArray(64), false, { events += "started" }, { events += "completed" }) { events += "failed:$it" }
        main.idleFor(Duration.ofSeconds(4))
        // The last request and the abandoned one are the same object, so focus went back when the
        // clip ended.
        assertSame(manager.lastAudioFocusRequest.audioFocusRequest, manager.lastAbandonedAudioFocusRequest)
        assertEquals(listOf("started", "completed", "started", "completed"), events)
    }

    @Test fun readAloudSpeaksTheMessageInTheReminderLocale() {
        // Registers a TTS engine service so that TextToSpeech resolves one.
        val engine = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.tts"; name = "Tts" } }
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine)
        ShadowTextToSpeech.addVoice(Voice("zh-CN", Locale.forLanguageTag("zh-CN"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("zh-TW", Locale.forLanguageTag("zh-TW"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("en-US", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        context.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        val speech = ReminderSpeech(context)
        // The engines report ready as the TTS service answers.
        val initialised = HashSet<TextToSpeech>()
        waitFor("the speech languages") {
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf(initialised::add)
                ?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
            speech.languages.isNotEmpty()
        }
        // zh-CN maps to zh-Hans, zh-TW to zh-Hant and en-US to en, in the order the voices were
        // added.
        assertEquals(listOf("zh-Hans", "zh-Hant", "en"), speech.languages)
        speech.play("该睡觉了", "zh-Hant", false, { events += "started" }, { events += "completed" }) { events += "failed:$it" }
        waitFor("the speech to end") { events.size >= 2 }
        assertEquals(listOf("started", "completed"), events)
        val tts = initialised.map { shadowOf(it) }.single { it.lastSpokenText != null }
        assertEquals("该睡觉了", tts.lastSpokenText)
        // zh-Hant chose the zh-TW voice.
        assertEquals(Locale.forLanguageTag("zh-TW"), tts.currentVoice.locale)
        // No voice covers ko, so the failure callback carries the code checked below.
        speech.play("该睡觉了", "ko", false, {}, {}) { events += "failed:$it" }
        waitFor("the refusal") { events.size >= 3 }
        assertEquals("failed:SPEECH_LANGUAGE_UNAVAILABLE", events.last())
    }

    /**
     * Polls for up to 20 s of real time, idling the main looper each round so posted callbacks
     * run; the timeout message lists events.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; $events" }
            main.idle()
            Thread.sleep(20)
        }
    }
}
