package app.tvinfo.core

import kotlinx.serialization.Serializable

/** End minute of the child window; ADULT slots of the plan have to end before it. */
@Serializable
data class ChildWindowLink(val endMinute: Int)
