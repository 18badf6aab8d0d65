/*
 * Immutable pair of a category string and an until value, compared by value.
 */
package app.tvinfo.core

data class RuleViewer(val category: String, val until: Long)
