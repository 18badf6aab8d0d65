package app.tvinfo.core

import java.time.Instant

/**
 * A deadline as an exact point in time together with its formatted local
 * date and time.
 */
data class ServiceDeadline(val instant: Instant, val dateTime: String)
