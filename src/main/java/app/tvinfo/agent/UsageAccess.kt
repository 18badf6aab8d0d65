/*
 * Reports whether the usage-stats app-op is allowed for this app's uid and package.
 */
package app.tvinfo.agent

import android.app.AppOpsManager
import android.content.Context

fun usageGranted(context: Context) =
  context.getSystemService(AppOpsManager::class.java).checkOpNoThrow(
    AppOpsManager.OPSTR_GET_USAGE_STATS,
    android.os.Process.myUid(),
    context.packageName
  ) == AppOpsManager.MODE_ALLOWED
