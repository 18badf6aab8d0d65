/*
 * Lists the three tones a TV action can be given.
 */
package app.tvinfo.agent

enum class TvActionTone {
    Primary,
    Secondary,
    Danger,
}
