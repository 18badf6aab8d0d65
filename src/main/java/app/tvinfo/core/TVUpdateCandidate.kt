/*
 * Describes one offered release of the agent app and decides whether it may be installed. It
 * checks each field against fixed formats and bounds, and against the device's installed version,
 * SDK level and supported ABIs.
 */
package app.tvinfo.core

/**
 * Example: with installed 40 and sdk 29, versionCode 41 with minSdk 30 is rejected, because minSdk
 * must lie in 1..29.
 */
data class TVUpdateCandidate(
    val id: String,
    val versionCode: Long,
    val versionName: String,
    val packageName: String,
    val minSdk: Int,
    val abis: List<String>,
    val bytes: Long,
    val sha256: String,
    val downloadPath: String,
    val notes: String,
) {
    // An empty ABI list means the release runs on any device ABI.
    fun valid(installed: Long, sdk: Int, supported: List<String>): Boolean =
        id.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) &&
            packageName == "app.tvinfo.agent" && versionCode > installed && versionCode <= Int.MAX_VALUE && versionName.isNotBlank() && versionName.length <= 100 && minSdk in 1..sdk && bytes in 1..(200L * 1024 * 1024) && sha256.matches(Regex("[a-f0-9]{64}")) && downloadPath == "/v1/tv-releases/$id/apk" && notes.length <= 8000 && abis.size <= 8 && (abis.isEmpty() || abis.any { it in supported })
}
