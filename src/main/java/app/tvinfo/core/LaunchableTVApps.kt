/*
 * Builds a launcher list from the apps found: it drops home, own and settings or system packages,
 * cleans labels, removes duplicates, sorts and caps the result.
 */
package app.tvinfo.core

fun launchableTVApps(found: List<LaunchableTVApp>, ownPackage: String, homePackages: Set<String>): List<LaunchableTVApp> {
    // The fixed package names are excluded on top of the caller's home packages.
    val excluded = homePackages + setOf(ownPackage, "com.android.settings", "com.android.tv.settings", "com.google.android.tv.settings", "com.android.systemui", "com.google.android.tvrecommendations", "com.google.android.tv.remote.service")
    // Duplicates are removed before sorting, so the first entry in the found order wins for each
    // package, and take(512) keeps the first 512 packages in sort order.
    return found.asSequence().filter { it.appPackage !in excluded && it.appPackage.isNotBlank() && it.appPackage.length <= 255 }.map {
        // Strip control characters, fall back to the package name and cap the label at 120 code points
        val label = it.label.filterNot(Char::isISOControl).trim().ifBlank { it.appPackage }.let { value -> value.substring(0, value.offsetByCodePoints(0, minOf(120, value.codePointCount(0, value.length)))) }
        it.copy(label = label)
    }.distinctBy { it.appPackage }.sortedWith(compareBy { it.appPackage }).take(512).toList()
}
