package app.tvinfo.core

import kotlinx.serialization.Serializable

/** Presentation mode and display duration for one delivery. */
@Serializable data class Presentation(
    val mode: String,
    val displaySeconds: Int = 0
)
