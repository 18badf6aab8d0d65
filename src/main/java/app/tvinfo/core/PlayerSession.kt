/*
 * Pairs a package name with a SessionPlayback value as one immutable record.
 */
package app.tvinfo.core

data class PlayerSession(val packageName: String, val playback: SessionPlayback)
