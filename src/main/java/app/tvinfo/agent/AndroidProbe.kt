/*
 * Gathers a one-shot JSON snapshot of device, permission, power, display and TV-input facts.
 * collect() queries each system service when it is called and keeps no state between calls, so
 * each result reflects only the moment it runs. observedAt stamps that moment as an ISO-8601 UTC
 * instant.
 */
package app.tvinfo.agent

import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.tv.TvInputManager
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class AndroidProbe(private val context: Context) {
    @SuppressLint("WrongConstant")
    fun collect(): JSONObject {
        val ops = context.getSystemService(AppOpsManager::class.java)
        // Usage access counts as granted only when the app-op mode is exactly MODE_ALLOWED, so
        // MODE_DEFAULT or any other mode gives false. API 29 and later use unsafeCheckOpNoThrow,
        // and older levels use the deprecated checkOpNoThrow.
        val usage = if (Build.VERSION.SDK_INT >= 29) {
            ops.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName
            )
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName
            )
        } == AppOpsManager.MODE_ALLOWED

        // Any failure while listing TV inputs becomes a single marker entry that names the
        // exception class, so collect() still returns a full object.
        val inputs = try {
            context.getSystemService(TvInputManager::class.java).tvInputList.map { it.id }
        } catch (error: Throwable) {
            listOf("UNAVAILABLE:${error.javaClass.simpleName}")
        }
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val displays = context.getSystemService(DisplayManager::class.java).displays

        return JSONObject().apply {
            put("observedAt", Instant.now().toString())
            put("model", Build.MODEL)
            put("manufacturer", Build.MANUFACTURER)
            put("firmware", Build.FINGERPRINT)
            put("apiLevel", Build.VERSION.SDK_INT)
            put("overlayPermission", Settings.canDrawOverlays(context))
            put("usageAccess", usage)
            put("interactive", context.getSystemService(PowerManager::class.java).isInteractive)
            put("displayOn", displays.any { it.state == android.view.Display.STATE_ON })
            // Records which activity answers the HOME intent as package/class, or UNKNOWN when
            // nothing resolves.
            put("defaultHome", context.packageManager.resolveActivity(
                home, 0
            )?.activityInfo?.let { "${it.packageName}/${it.name}" } ?: "UNKNOWN")
            // A missing screensaver setting becomes UNKNOWN, but the two service lists below
            // become empty strings, so readers must handle the two absent cases differently.
            put("screensaver", Settings.Secure.getString(
                context.contentResolver, "screensaver_components"
            ) ?: "UNKNOWN")
            put("accessibilityServices", Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ).orEmpty())
            put("notificationListeners", Settings.Secure.getString(
                context.contentResolver, "enabled_notification_listeners"
            ).orEmpty())
            put("inputIds", JSONArray(inputs))
            // These values are fixed strings, not measurements.
            put("hdmiControl", "unverified")
            put("systemKeys", "unverified")
            put("evidenceWarning",
                "Permissions and API observations do not prove interception; Sony hardware tests pending.")
        }
    }
}
