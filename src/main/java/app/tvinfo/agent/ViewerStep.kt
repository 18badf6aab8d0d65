/*
 * Lists the seven named steps; the enum is visible only within this module.
 */
package app.tvinfo.agent

internal enum class ViewerStep {
    Home,
    Duration,
    Pin,
    Custom,
    Handoff,
    Done,
    Help
}
