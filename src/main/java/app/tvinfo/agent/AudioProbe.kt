/*
 * Requests transient audio focus, plays one beep only if focus is granted, and returns a status
 * text. The text deliberately limits what the beep proves.
 */
package app.tvinfo.agent

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

fun testForegroundAudio(context: Context): String {
    val audio = context.getSystemService(AudioManager::class.java)
    val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .build()
        )
        .setOnAudioFocusChangeListener {}
        .build()
    // An exception from the request is treated the same as a refused request.
    val granted = runCatching {
        audio.requestAudioFocus(request)
    }.getOrDefault(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
    if (granted != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        return tvText("AUDIO_FOCUS_DENIED：未播放测试音。")
    }
    val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 50)
    tone.startTone(ToneGenerator.TONE_PROP_BEEP, 500)
    // The beep lasts 500 ms at volume 50 of 100. Cleanup waits 800 ms on the main looper so the
    // tone ends before the generator is released and focus is abandoned.
    Handler(Looper.getMainLooper()).postDelayed({
        tone.release()
        audio.abandonAudioFocusRequest(request)
    }, 800)
    return tvText("已申请焦点并触发测试音；不证明声音被听见、HDMI被压低或语音解码成功。")
}
