/*
 * Hosts the app's single Compose UI and keeps the screen-selection flags as observable state that
 * intents from PIN recovery, management and update paths switch on through boolean extras, both on
 * a fresh launch and in onNewIntent. The lifecycle callbacks report to ParentSecuritySurface
 * whether a security page is showing while the activity is started, and tell LocalControl when
 * that update returns true. Each resume also bumps a revision counter and informs OverlayAccess
 * and TVUpdates. The remaining composables are shared TV building blocks: an action button with
 * its arrow glyph, a panel, a heading, a status chip, a capability row, and a mapping from speech
 * reason codes to user messages.
 */
package app.tvinfo.agent

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text

/**
 * The only activity. Its Compose content (onCreateContent) picks the screen from the flags below;
 * intents started by the lock overlay, PIN pad and update notification set them through extras.
 */
class MainActivity : ComponentActivity() {
    /**
     * These flags are Compose snapshot state, so setting any of them from an intent or a callback
     * recomposes whatever content reads them.
     */
    var recoverPin by mutableStateOf(false)
    var managementPinOpen by mutableStateOf(false)
    /**
     * readExtras checks this flag to skip the PIN page, and lockManagement is what sets it back to
     * false.
     */
    var managementUnlocked by mutableStateOf(false)
    var changePin by mutableStateOf(false)
    /**
     * Only updateSecuritySurface reads this flag, together with started, so changing it has no
     * effect on the surface until that method runs.
     */
    var securityPageVisible by mutableStateOf(false)
    // Set by the update notification; the watching home opens the update flow and clears it.
    var updateRequested by mutableStateOf(false)
    // Bumped on every resume so screens showing permission state read it again.
    var resumeRevision by mutableIntStateOf(0)
        /**
         * Only the activity increments the counter; screens can read it but cannot reset it.
         */
        private set
    /**
     * The overlay lives as long as the activity and is closed in onDestroy.
     */
    internal val overlay = ProbeOverlay(this)
    /**
     * True only between onStart and onStop, so a security page in a stopped activity never counts
     * as shown.
     */
    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TvLanguage.load(this)
        // A recreated activity keeps its screen state; only a fresh launch reads the extras.
        if (savedInstanceState == null) readExtras(intent)
        // Extras are read before the content is set, so the first composition already sees the
        // requested screen.
        setContent { onCreateContent() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this newest one.
        setIntent(intent)
        readExtras(intent)
    }

    private fun readExtras(intent: Intent?) {
        if (intent == null) return
        // The extras only ever switch flags on; a missing or false extra leaves the current value
        // as it was.
        if (intent.getBooleanExtra("tvinfo_pin_recovery", false)) recoverPin = true
        // Management always asks for the PIN again unless it is already unlocked.
        if (intent.getBooleanExtra("tvinfo_management", false) && !managementUnlocked) managementPinOpen = true
        if (intent.getBooleanExtra("tvinfo_update", false)) updateRequested = true
    }

    override fun onStart() {
        super.onStart()
        // started is set before the update, so a security page that is already visible is reported
        // as shown.
        started = true
        updateSecuritySurface()
    }

    override fun onResume() {
        super.onResume()
        resumeRevision++
        OverlayAccess.appResumed()
        TVUpdates.get(this).resumed()
    }

    override fun onStop() {
        // started is cleared before the update, so the surface is reported hidden while the
        // activity is stopped.
        started = false
        updateSecuritySurface()
        super.onStop()
    }

    override fun onDestroy() {
        overlay.close()
        // Teardown reports the surface as hidden no matter what the flags say, and notifies local
        // control only when the update returns true.
        if (ParentSecuritySurface.update(this, false)) LocalControl.get(this).securitySurfaceChanged()
        super.onDestroy()
    }

    /**
     * The parent security surface counts as shown only while a PIN, recovery or management page is
     * on screen and the activity is started; local control re-evaluates its lock when it changes.
     */
    fun updateSecuritySurface() {
        // For example, a visible security page in a stopped activity passes false here.
        if (ParentSecuritySurface.update(this, securityPageVisible && started)) {
            LocalControl.get(this).securitySurfaceChanged()
        }
    }

    fun lockManagement() {
        // Clearing the unlock means the next management extra opens the PIN page again, and
        // AdminSession is cleared along with it.
        managementUnlocked = false
        changePin = false
        AdminSession.clear()
    }

    /**
     * Opens a system settings page; overlays treat the next minutes as settings navigation.
     */
    fun openPermissionSettings(intent: Intent) {
        // Overlay access is told first, so it already knows about the settings navigation when the
        // new activity appears.
        OverlayAccess.permissionSettingsOpened()
        startActivity(intent)
    }
}

/**
 * The watching home of a configured device. Management and connection setup both go through the
 * parent PIN first.
 */
@Composable
fun MainActivity.OnCreateHome(viewerOpen: MutableState<Boolean>, connectionSetupOpen: MutableState<Boolean>) {
    // openUpdate passes the current flag value, and onUpdateConsumed clears it so the update flow
    // does not reopen on the next recomposition.
    WatchingHome(
        this,
        onViewer = { viewerOpen.value = true },
        onManage = { managementPinOpen = true },
        onConnect = {
            connectionSetupOpen.value = true
            managementPinOpen = true
        },
        onClose = { finish() },
        openUpdate = updateRequested,
        onUpdateConsumed = { updateRequested = false },
    )
}

/**
 * A full-width TV action button whose container colour depends on tone and selection, drawn as a
 * row of an optional navigation bar, a label, an optional selection mark and an arrow.
 */
@Composable
fun ProbeButton(
    label: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    tone: TvActionTone = TvActionTone.Secondary,
    navigation: Boolean = false,
    focusedScale: Float = 1f,
    onClick: () -> Unit
) {
    // pointerInput(Unit) never restarts its block, so it reads the latest onClick through this
    // state and does not keep the first lambda.
    val currentOnClick = androidx.compose.runtime.rememberUpdatedState(onClick)
    val pointerFocusRequester = remember { FocusRequester() }
    val shape = RoundedCornerShape(12.dp)
    val primary = tone == TvActionTone.Primary
    val danger = tone == TvActionTone.Danger
    // Danger takes precedence over primary, and both take precedence over selected; for example, a
    // selected Danger button still gets the danger colour.
    val focusedContainer = when {
        danger -> TvFocusColors.danger
        primary -> TvFocusColors.primary
        selected -> TvColors.accentSoft
        else -> TvColors.control
    }
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .tvBackTarget()
            .semantics(mergeDescendants = false) {
                // The selected property is only added when true, so an unselected button carries
                // no selected semantics.
                if (selected) this.selected = true
            }
            .border(0.5.dp, TvColors.controlBorder, shape)
            .focusRequester(pointerFocusRequester)
            .pointerInput(Unit) {
                // A tap from a pointer first moves focus onto this button and then runs the
                // current click handler.
                detectTapGestures {
                    pointerFocusRequester.requestFocus()
                    currentOnClick.value()
                }
            },
        shape = ButtonDefaults.shape(shape = shape),
        colors = tvActionColors(
            containerColor = focusedContainer,
            contentColor = if (primary) TvFocusColors.onPrimary else TvColors.text
        ),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp),
        scale = ButtonDefaults.scale(
            focusedScale = focusedScale,
            pressedScale = 0.98f
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (navigation) 52.dp else 48.dp)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The bar is always laid out and is only transparent when unselected, so navigation
            // labels stay aligned whether or not they are selected.
            if (navigation) {
                Box(
                    modifier = Modifier
                        .width(4.dp)
                        .height(18.dp)
                        .background(
                            if (selected) LocalContentColor.current else Color.Transparent,
                            RoundedCornerShape(2.dp)
                        )
                )
            }
            Text(
                label,
                modifier = Modifier.weight(1f),
                fontSize = TvType.action,
                lineHeight = TvType.actionLine,
                onTextLayout = {
                    TvLayoutDiagnostics.text(
                        "${if (navigation) "navigation" else "action"}.$label", it, TvType.action.value
                    )
                },
                fontWeight = FontWeight.Medium,
                style = TvType.textStyle
            )
            // Navigation rows show selection through the side bar instead of this mark.
            if (selected && !navigation) TvSelectionMark(true)
            TvActionArrow(navigation)
        }
    }
}

@Composable
private fun TvActionArrow(navigation: Boolean) {
    val color = LocalContentColor.current.copy(alpha = 0.76f)
    Canvas(
        modifier = Modifier
            .size(16.dp)
            .clearAndSetSemantics {}
    ) {
        val stroke = 1.6.dp.toPx()
        // Maps a point on a 20x20 design grid onto the canvas size.
        fun point(x: Float, y: Float) = Offset(size.width * x / 20f, size.height * y / 20f)
        // Action buttons get a horizontal shaft that turns the chevron into an arrow, while
        // navigation rows show only the chevron.
        if (!navigation) {
            drawLine(
                color,
                point(3f, 10f),
                point(16f, 10f),
                strokeWidth = stroke,
                cap = androidx.compose.ui.graphics.StrokeCap.Round
            )
        }
        // For actions, the chevron tip at x 16 meets the end of the shaft; for navigation, the
        // chevron spans x 8 to 13.
        val tipX = if (navigation) 13f else 16f
        val stemX = if (navigation) 8f else 11f
        drawLine(
            color,
            point(stemX, 5f),
            point(tipX, 10f),
            strokeWidth = stroke,
            cap = androidx.compose.ui.graphics.StrokeCap.Round
        )
        drawLine(
            color,
            point(tipX, 10f),
            point(stemX, 15f),
            strokeWidth = stroke,
            cap = androidx.compose.ui.graphics.StrokeCap.Round
        )
    }
}

@Composable
fun ProbePanel(content: @Composable ColumnScope.() -> Unit) {
    // A full-width rounded surface column with 16dp padding that holds the caller's content.
    Column(
        Modifier
            .fillMaxWidth()
            .background(TvColors.surface, RoundedCornerShape(12.dp))
            .padding(16.dp),
        content = content
    )
}

@Composable
fun TvSectionHeading(title: String, description: String) {
    // Stacks a page-size title over a muted body description, 8dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            title,
            fontSize = TvType.page,
            lineHeight = TvType.pageLine,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            description,
            color = TvColors.muted,
            fontSize = TvType.body,
            lineHeight = TvType.bodyLine
        )
    }
}

@Composable
fun TvStatus(label: String, active: Boolean) {
    // A small rounded chip whose label uses the accent colour when active and the muted colour
    // otherwise.
    Box(
        Modifier
            .background(TvColors.surface, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            color = if (active) TvColors.accent else TvColors.muted,
            fontSize = TvType.caption,
            lineHeight = TvType.captionLine,
            style = TvType.textStyle
        )
    }
}

@Composable
fun CapabilityLine(label: String, state: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both texts weigh 1f, so the label and the state split the row equally, with the state
        // aligned to the end.
        Text(
            label,
            color = TvColors.muted,
            fontSize = TvType.body,
            lineHeight = TvType.bodyLine,
            modifier = Modifier.weight(1f)
        )
        Text(
            state,
            fontSize = TvType.section,
            lineHeight = TvType.sectionLine,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Maps a speech reason code to a user message through tvText; the two device-test codes share one
 * message, and any other code, including an unknown one, falls to the default message.
 */
internal fun speechDiagnostic(reason: String): String = when (reason) {
    "SYSTEM_SPEECH_REQUIRES_DEVICE_TEST",
    "OFFLINE_SPEECH_REQUIRES_DEVICE_TEST" -> tvText("已发现可用系统音色，实际播放效果待设备验证。")
    "SPEECH_ENGINE_UNAVAILABLE" -> tvText("未找到系统语音引擎，请先在电视系统设置中安装或启用。")
    "SPEECH_INITIALIZING" -> tvText("正在检查系统语音…")
    "SPEECH_ENGINE_INITIALIZATION_FAILED" -> tvText("系统语音引擎未能启动，请检查设置后重试。")
    "SPEECH_LANGUAGE_UNAVAILABLE" -> tvText("系统语音尚无可用语言，请检查电视语音设置。")
    "SPEECH_LANGUAGE_DATA_MISSING" -> tvText("系统语音缺少语言数据，请在电视语音设置中下载。")
    else -> tvText("请先启动电视连接，再检查系统语音。")
}
