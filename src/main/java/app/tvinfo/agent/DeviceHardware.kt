/*
 * Builds a JSON snapshot of the device's hardware, OS and display, and keeps an identifier consent
 * flag in the device-information preferences that reads as granted until withdrawn. collect reads
 * that flag first and only then tries to add the Android ID, reporting the outcome in
 * identifierStatus.
 */
package app.tvinfo.agent

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject

object DeviceHardware {
    fun identifierConsent(context: Context) =
        context.getSharedPreferences("device-information", Context.MODE_PRIVATE)
            .getBoolean("identifiers", true)

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    fun withdrawIdentifierConsent(context: Context) =
        context.getSharedPreferences("device-information", Context.MODE_PRIVATE)
            .edit().putBoolean("identifiers", false).commit()

    fun collect(context: Context): JSONObject {
        val consent = identifierConsent(context)
        val memory = ActivityManager.MemoryInfo()
        // If the memory query fails, memoryBytes reports the MemoryInfo default of zero.
        runCatching {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .getMemoryInfo(memory)
        }
        val display = context.resources.displayMetrics
        // Text fields are cut to 120 characters, ABIs to 8 entries and cores clamped to 0..1024;
        // storageBytes falls back to 0 when StatFs fails.
        val output = JSONObject()
            .put("brand", Build.BRAND.take(120))
            .put("manufacturer", Build.MANUFACTURER.take(120))
            .put("model", Build.MODEL.take(120))
            .put("osVersion", Build.VERSION.RELEASE.take(120))
            .put("apiLevel", Build.VERSION.SDK_INT)
            .put("cpuAbis", JSONArray(Build.SUPPORTED_ABIS.take(8)))
            .put(
                "cpuCores",
                Runtime.getRuntime().availableProcessors().coerceIn(0, 1024)
            )
            .put("memoryBytes", memory.totalMem)
            .put(
                "storageBytes",
                runCatching { StatFs(context.filesDir.path).totalBytes }.getOrDefault(0L)
            )
            .put("screenWidth", display.widthPixels)
            .put("screenHeight", display.heightPixels)
            .put("appVersion", "0.16.4")
            .put("identifierConsent", consent)
        var identifierStatus = if (consent) "SYSTEM_RESTRICTED" else "NOT_AUTHORIZED"
        if (consent) {
            val androidId = runCatching {
                Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
            }.getOrNull()
            // Only a 16-digit hex value is accepted; a null or differently shaped value leaves the
            // status at SYSTEM_RESTRICTED and omits androidId.
            if (androidId?.matches(Regex("^[0-9a-fA-F]{16}$")) == true) {
                output.put("androidId", androidId)
                identifierStatus = "APP_SCOPED_ID_AVAILABLE"
            }
        }
        return output.put("identifierStatus", identifierStatus)
    }
}
