/*
 * Playback states a session can report, including transitional and unknown.
 */
package app.tvinfo.core

enum class SessionPlayback {
    PLAYING,
    PAUSED,
    INACTIVE,
    TRANSITIONING,
    UNKNOWN
}
