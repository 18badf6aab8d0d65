/*
 * Lists six permissions with help text and screenshots, tells whether each is granted, and opens
 * its settings page. One string id per permission links permissionHelp, permissionGranted and
 * permissionIntent, so a new permission needs an entry in all three. TVPermissionCenter shows one
 * row per permission and a detail panel for the selected one. It keeps the selection in saveable
 * state, rereads grants when resumeRevision changes, and reports to onStatus when no settings page
 * opens. TVFirstRunPermissions wraps the center as the first setup step, with the legal links and
 * a button on to the PIN step.
 */
package app.tvinfo.agent

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.tv.material3.Text

/**
 * The six permissions the app asks for, in display order, with the screenshot for the chosen
 * language. "player" is the notification listener that lets MediaAccessService pause players.
 */
private fun permissionHelp(): List<PermissionHelp> {
    // getValue throws NoSuchElementException when the map lacks one of the six ids, so
    // permissionScreenshots must supply every id for every language code.
    val images = permissionScreenshots(TvLanguage.code())
    return listOf(
        PermissionHelp(
            "overlay",
            tvText("显示在其他应用上层"),
            tvText("必需"),
            tvText("在正在播放的画面上显示家长提醒和观看锁定。"),
            tvText("未开启时，提醒和锁定无法盖住其他应用。"),
            tvText("设置 → 应用 → 特殊应用权限 → 显示在其他应用上层 → 开启本应用"),
            images.getValue("overlay"),
        ),
        PermissionHelp(
            "usage",
            tvText("使用情况访问"),
            tvText("必需"),
            tvText("统计各应用的观看时长，执行每日、每周和连续观看限制。"),
            tvText("未开启时，无法统计观看时长。"),
            tvText("设置 → 应用 → 特殊应用权限 → 使用情况访问 → 开启本应用"),
            images.getValue("usage"),
        ),
        PermissionHelp(
            "player",
            tvText("通知使用权（播放器控制）"),
            tvText("建议"),
            tvText("提醒或锁定时暂停正在播放的视频，结束后继续播放。"),
            tvText("未开启时，提醒出现时视频会继续播放。"),
            tvText("设置 → 应用 → 特殊应用权限 → 通知使用权 → 开启本应用"),
            images.getValue("player"),
        ),
        PermissionHelp(
            "notifications",
            tvText("通知"),
            tvText("建议"),
            tvText("显示家庭连接状态和新版本通知。"),
            tvText("未开启时，看不到连接状态和更新通知。"),
            tvText("设置 → 应用 → 本应用 → 通知 → 开启"),
            images.getValue("notifications"),
        ),
        PermissionHelp(
            "install",
            tvText("安装未知应用"),
            tvText("可选"),
            tvText("下载后安装电视端新版本。"),
            tvText("未开启时，安装更新前需先到系统设置授权。"),
            tvText("设置 → 应用 → 特殊应用权限 → 安装未知应用 → 开启本应用"),
            images.getValue("install"),
        ),
        PermissionHelp(
            "background",
            tvText("后台运行"),
            tvText("建议"),
            tvText("让家庭连接和本机观看约定在后台持续运行。"),
            tvText("未开启时，系统可能停止后台连接。"),
            tvText("设置 → 应用 → 特殊应用权限 → 电池优化 → 本应用选择不优化"),
            images.getValue("background"),
        ),
    )
}

/** Whether the permission with this id is granted now. */
private fun permissionGranted(context: Context, id: String): Boolean = when (id) {
    "overlay" -> OverlayAccess.available(context)
    "usage" -> {
        val ops = context.getSystemService(AppOpsManager::class.java)
        // From API 29 the unsafe variant is used, and the deprecated check is used below that.
        // Only MODE_ALLOWED counts as granted, so MODE_DEFAULT or MODE_IGNORED reads as off.
        if (Build.VERSION.SDK_INT >= 29) {
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } == AppOpsManager.MODE_ALLOWED
    }
    "player" -> context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context)
    "notifications" -> NotificationManagerCompat.from(context).areNotificationsEnabled()
    "install" -> context.packageManager.canRequestPackageInstalls()
    "background" -> context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName)
    else -> false
}

/** The system settings page where the permission with this id is granted. */
private fun permissionIntent(context: Context, id: String): Intent {
    // Only the overlay, install and battery pages take this package URI. The usage and listener
    // pages are system-wide lists, and the notification page takes the package as an extra
    // instead.
    val packageUri = Uri.parse("package:${context.packageName}")
    // An unknown id opens the main settings page, just as permissionGranted reports it as off.
    return when (id) {
        "overlay" -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri)
        "usage" -> Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        "player" -> Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        "notifications" -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        "install" -> Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri)
        "background" -> Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri)
        else -> Intent(Settings.ACTION_SETTINGS)
    }
}

// Settings are opened through the activity, so overlays know the user is on the way to settings.
private fun openSettings(context: Context, intent: Intent) {
    // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
    if (context is MainActivity) context.openPermissionSettings(intent)
    else context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * The permissions center: each permission's state, what it is for and what happens without it,
 * the steps with a screenshot in the chosen language, and a button to its settings page. States are
 * read again whenever resumeRevision changes, i.e. on every return to the app.
 */
@Composable
internal fun TVPermissionCenter(
    context: Context,
    resumeRevision: Int,
    onStatus: (String) -> Unit,
) {
    val language = TvLanguage.code()
    // Items are rebuilt only when the language changes, so the tvText strings and screenshots
    // follow the current language.
    val items = remember(language) { permissionHelp() }
    // For example, the user turns on usage access in settings and comes back, resumeRevision goes
    // up by one, and every check runs again, so that row switches to the granted label. A
    // permission changed without a revision bump keeps its old state here.
    val granted = remember(resumeRevision) { items.associate { it.id to permissionGranted(context, it.id) } }
    // The selected id survives activity recreation, and it starts on the first entry, overlay.
    val selected = rememberSaveable { mutableStateOf(items.first().id) }
    TvSectionHeading(
        tvText("授权与帮助"),
        tvText("逐项开启电视权限，返回本应用后状态自动更新。"),
    )
    // Pressing a row only changes which permission the panel below describes; it does not open
    // settings.
    items.forEach { item ->
        val on = granted[item.id] == true
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProbeButton(
                item.title + " · " + item.requirement,
                Modifier.weight(1f),
                selected = selected.value == item.id,
            ) { selected.value = item.id }
            TvStatus(tvText(if (on) "已开启" else "未开启"), on)
        }
    }
    // If the saved id is no longer among the items, the panel falls back to the first entry
    // instead of failing.
    val item = items.firstOrNull { it.id == selected.value } ?: items.first()
    ProbePanel {
        Text(item.title, fontSize = TvType.section, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(item.purpose, fontSize = TvType.body, lineHeight = TvType.bodyLine)
        Text(item.impact, color = TvColors.muted, fontSize = TvType.body, lineHeight = TvType.bodyLine)
        Spacer(Modifier.height(8.dp))
        Text(item.steps, color = TvColors.accent, fontSize = TvType.body, lineHeight = TvType.bodyLine)
        Spacer(Modifier.height(12.dp))
        // The step text doubles as the image description, so the screenshot is described by the
        // same steps.
        Image(
            painterResource(item.image),
            contentDescription = item.steps,
            modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(12.dp))
        // The label and tone follow the same granted map: a granted permission gets the secondary
        // button to view settings, and a missing one gets the primary button to turn it on.
        ProbeButton(
            tvText(if (granted[item.id] == true) "查看系统设置" else "前往开启"),
            tone = if (granted[item.id] == true) TvActionTone.Secondary else TvActionTone.Primary,
        ) {
            // If the specific page cannot be opened, for example when the TV has no such settings
            // screen, the main settings page is tried. Only if that also throws does the
            // manual-steps message go to onStatus.
            runCatching { openSettings(context, permissionIntent(context, item.id)) }
                .recoverCatching { openSettings(context, Intent(Settings.ACTION_SETTINGS)) }
                .onFailure { onStatus(tvText("无法打开系统设置，请按上面的步骤手动开启。")) }
        }
    }
}

/**
 * First-run step 1: the permissions center, the user agreement and privacy policy, and a button on
 * to the parent PIN. onOpenLegal gets true for the privacy policy, false for the agreement.
 */
@Composable
internal fun TVFirstRunPermissions(
    activity: MainActivity,
    resumeRevision: Int,
    onDone: () -> Unit,
    onOpenLegal: (Boolean) -> Unit,
) {
    // Holds the last message from the permission center; while it is blank, the message line is
    // not shown.
    val status = remember { mutableStateOf("") }
    val next = remember { FocusRequester() }
    // Keyed on Unit, so focus moves to the continue button once, when this step first composes.
    LaunchedEffect(Unit) { startupNoticeFocus(next) }
    // In the first run, both the system back key and the header button close the activity instead
    // of going to an earlier screen.
    BackHandler { activity.finish() }
    TvBackScope {
        Column(
            Modifier
                .fillMaxSize()
                .background(TvColors.background)
                .padding(horizontal = 48.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    tvText("1 电视授权  →  2 家长密码  →  3 家庭配对"),
                    Modifier.weight(1f),
                    color = TvColors.accent,
                    fontSize = TvType.body,
                    lineHeight = TvType.bodyLine,
                )
                TvBackButton(onClick = { activity.finish() })
            }
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (status.value.isNotBlank()) {
                    Text(status.value, color = TvColors.accent, fontSize = TvType.body, lineHeight = TvType.bodyLine)
                }
                // The activity is passed as the context, so openSettings goes through
                // openPermissionSettings instead of starting a new task.
                TVPermissionCenter(activity, resumeRevision) { status.value = it }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // false opens the user agreement and true opens the privacy policy.
                    ProbeButton(tvText("用户协议"), Modifier.weight(1f)) { onOpenLegal(false) }
                    ProbeButton(tvText("隐私政策"), Modifier.weight(1f)) { onOpenLegal(true) }
                }
            }
            // The continue button sits outside the scrolling column, so it stays on screen however
            // long the permission list grows.
            ProbeButton(
                tvText("继续设置家长密码"),
                Modifier.focusRequester(next),
                tone = TvActionTone.Primary,
                onClick = onDone,
            )
        }
    }
}
