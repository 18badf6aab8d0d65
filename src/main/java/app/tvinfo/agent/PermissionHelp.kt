/*
 * Bundles one permission's identifier, help texts and image Int.
 */
package app.tvinfo.agent

internal data class PermissionHelp(
    val id: String,
    val title: String,
    val requirement: String,
    val purpose: String,
    val impact: String,
    val steps: String,
    val image: Int,
)
