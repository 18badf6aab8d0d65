package app.tvinfo.core

/**
 * Index defaults to null, but a reason must always be given.
 */
data class PlayerSelection(val index: Int? = null, val reason: String)
