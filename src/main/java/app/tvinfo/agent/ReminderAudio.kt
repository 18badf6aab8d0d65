/*
 * Plays one reminder clip at a time through MediaPlayer, writing its bytes to a temporary cache
 * file and holding transient audio focus while it plays. All state changes run on the main looper:
 * stop and play post there, and stopNow tears down the player, focus and file together. Each
 * stopNow bumps epoch; play keeps the value as a ticket, and its focus, prepare, completion and
 * error callbacks act only while the ticket still matches, so callbacks of a replaced clip do
 * nothing.
 */
package app.tvinfo.agent

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.io.File

class ReminderAudio(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private val audio = context.getSystemService(AudioManager::class.java)
    private var player: MediaPlayer? = null
    private var epoch = 0
    private var file: File? = null
    private var focus: AudioFocusRequest? = null

    init {
        // When ServiceAuthority reports quiet, any playing clip is stopped through the posted
        // path.
        ServiceAuthority.get(context).onQuiet { stop() }
        // Remove reminder audio files left in the cache by an earlier run.
        context.cacheDir.listFiles()?.filter { it.name.startsWith("tvinfo-reminder-") }?.forEach { it.delete() }
    }

    fun stop() {
        main.post { stopNow() }
    }

    private fun stopNow(releaseFocus: Boolean = true) {
        epoch += 1
        player?.run {
            // MediaPlayer.stop throws IllegalStateException in states such as not yet prepared;
            // that is ignored so release still runs.
            runCatching { stop() }
            release()
        }
        player = null
        // With releaseFocus false, focus still holds the request, so the next stopNow, from play
        // or stop, abandons it.
        if (releaseFocus) { focus?.let(audio::abandonAudioFocusRequest); focus = null }
        file?.delete()
        file = null
    }

    fun play(
        bytes: ByteArray,
        holdFocus: Boolean = false,
        started: () -> Unit,
        completed: () -> Unit,
        failed: (String) -> Unit
    ) {
        main.post {
            // Ends any earlier clip and bumps epoch first, so the ticket below belongs to this
            // call alone.
            stopNow()
            if (!ServiceAuthority.get(context).allowed()) {
                failed("SERVICE_INACTIVE")
                return@post
            }
            val ticket = epoch
            // Refuse to play into a muted music stream.
            if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                failed("AUDIO_MUTED")
                return@post
            }
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            val audioFocus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener({ change ->
                    if (change < 0 && ticket == epoch) {
                        stopNow()
                        failed("AUDIO_FOCUS_LOST")
                    }
                }, main)
                .build()
            if (audio.requestAudioFocus(audioFocus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                failed("AUDIO_FOCUS_UNAVAILABLE")
                return@post
            }
            focus = audioFocus
            // If creating the temp file, writing it or setDataSource throws, stopNow abandons
            // focus and deletes whatever file was made.
            runCatching {
                file = File.createTempFile("tvinfo-reminder-", ".wav", context.cacheDir).apply {
                    writeBytes(bytes)
                }
                player = MediaPlayer().apply {
                    setAudioAttributes(attributes)
                    setDataSource(file!!.absolutePath)
                    setOnPreparedListener {
                        // Checked again because preparation is asynchronous and the service may
                        // have gone inactive meanwhile.
                        if (!ServiceAuthority.get(context).allowed()) {
                            stopNow()
                            failed("SERVICE_INACTIVE")
                        } else if (ticket == epoch && duration in 1..30_100) {
                            start()
                            started()
                        } else if (ticket == epoch) {
                            stopNow()
                            failed("AUDIO_TOO_LONG_OR_INVALID")
                        }
                    }
                    setOnCompletionListener {
                        if (ticket == epoch) {
                            // With holdFocus the focus request is kept on completion and abandoned
                            // by the next stop.
                            stopNow(!holdFocus)
                            completed()
                        }
                    }
                    setOnErrorListener { _, _, _ ->
                        if (ticket == epoch) {
                            stopNow()
                            failed("AUDIO_PLAYBACK_FAILED")
                        }
                        // Returning true marks the error handled, so MediaPlayer does not go on to
                        // call the completion listener.
                        true
                    }
                    prepareAsync()
                }
            }.onFailure {
                stopNow()
                failed("AUDIO_PLAYBACK_FAILED")
            }
        }
    }
}
