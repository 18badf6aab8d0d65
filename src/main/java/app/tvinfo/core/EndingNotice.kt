package app.tvinfo.core

/**
 * displayText is optional and defaults to null.
 */
data class EndingNotice(
    val kind: String,
    val seconds: Long,
    val displayText: String? = null
)
