package app.tvinfo.agent

private enum class ViewerStep {
    Home,
    Duration,
    Pin,
    Custom,
    Handoff,
    Done,
    Help
}
