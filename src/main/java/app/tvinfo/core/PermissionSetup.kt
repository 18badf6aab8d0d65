/*
 * Returns the setup permission ids not yet granted, in list order.
 */
package app.tvinfo.core

val setupPermissionIds = listOf("overlay", "usage", "player")

fun missingSetupPermissions(granted: Set<String>): List<String> {
    return setupPermissionIds.filterNot { id -> id in granted }
}
