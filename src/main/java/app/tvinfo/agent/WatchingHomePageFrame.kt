/*
 * Lays out the watching home page as a full-height column: a header, a body that takes the
 * remaining height, an optional update offer, and a footer with a note and a parent-management
 * button. Almost every constructor value passes straight through to WatchingHomeTwoColumnContent.
 * The frame itself only links focus between the update offer, the viewer or primary target, the
 * connection target and the manage button. Those targets are read with getValue, so a missing key
 * in targets throws NoSuchElementException.
 */
package app.tvinfo.agent

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import org.json.JSONObject

class WatchingHomePageFrame(
    private val surfaceModifier: Modifier, private val window: TvWindowLayout, private val compact: Boolean, private val television: String,
    private val onClose: () -> Unit, private val updateOffer: (@Composable (Modifier) -> Unit)?, private val targets: Map<String, FocusRequester>,
    private val showViewer: Boolean, private val scroll: ScrollState, private val onFocusChange: (String) -> Unit, private val heroScroll: ScrollState,
    private val heroTop: Int, private val readFocused: MutableState<Boolean>, private val readHeight: MutableIntState, private val status: JSONObject,
    private val defaultCategory: String, private val serviceEnabled: Boolean, private val todayUnlocked: Boolean, private val offlineProtection: Boolean,
    private val hasNotice: Boolean, private val serviceStatus: JSONObject, private val timezone: String, private val needsConnection: Boolean,
    private val onConnect: () -> Unit, private val onViewer: () -> Unit, private val rulePreview: JSONObject, private val onRules: () -> Unit,
    private val connectionLabel: String, private val connectionHint: String, private val explain: MutableState<Boolean>, private val summaryScroll: ScrollState,
    private val onManage: () -> Unit, private val serverOverrideReceived: Boolean = false,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Vertical padding drops from 24dp to 16dp in compact mode, horizontal padding comes from
        // the window layout, and children sit 14dp apart.
        Column(
            surfaceModifier.fillMaxSize().background(TvColors.background).padding(horizontal = window.horizontalPadding, vertical = if (compact) 16.dp else 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The subtitle joins two translated labels with a slash, and onClose is shared with
            // the body.
            TvPageHeader(tvText("观看首页"), "${tvText("应用名称")} / ${tvText("家庭共享")}", television, onClose)
            // weight(1f) gives the body all height left over by the header, update offer and
            // footer, which keeps the footer at the bottom.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                WatchingHomeTwoColumnContent(
                    scroll = scroll,
                    targets = targets,
                    onFocusChange = onFocusChange,
                    heroScroll = heroScroll,
                    heroTop = heroTop,
                    readFocused = readFocused,
                    readHeight = readHeight,
                    status = status,
                    defaultCategory = defaultCategory,
                    serviceEnabled = serviceEnabled,
                    todayUnlocked = todayUnlocked,
                    offlineProtection = offlineProtection,
                    hasNotice = hasNotice,
                    serviceStatus = serviceStatus,
                    timezone = timezone,
                    showViewer = showViewer,
                    needsConnection = needsConnection,
                    updateOffer = updateOffer,
                    onConnect = onConnect,
                    onClose = onClose,
                    onViewer = onViewer,
                    rulePreview = rulePreview,
                    onRules = onRules,
                    connectionLabel = connectionLabel,
                    television = television,
                    connectionHint = connectionHint,
                    explain = explain,
                    summaryScroll = summaryScroll,
                    serverOverrideReceived = serverOverrideReceived,
                )
            }
            // This is drawn only when updateOffer is non-null. Up goes to viewer when showViewer
            // is true and to primary otherwise; down goes to manage.
            updateOffer?.invoke(tvWatchingHomeContentTarget(targets, onFocusChange, "update").focusProperties { up = targets.getValue(if (showViewer) "viewer" else "primary"); down = targets.getValue("manage") })
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                // The footer note is shorter in compact mode, and weight(1f) gives it the row
                // width left beside the button.
                Text(tvText(if (compact) "不会自动播放。" else "可返回原来的应用继续观看，不会自动播放。"), Modifier.weight(1f), color = tvCardMuted(), fontSize = TvType.caption, lineHeight = TvType.captionLine)
                // The button box is 220dp wide in compact mode and 156dp otherwise, with the
                // button anchored top-start.
                Box(Modifier.width(if (compact) 220.dp else 156.dp), contentAlignment = Alignment.TopStart) {
                    ProbeButton(
                        tvText("家长管理"),
                        tvWatchingHomeContentTarget(targets, onFocusChange, "manage").testTag("home.manage").focusProperties { up = targets.getValue("connection") },
                        onClick = onManage,
                    )
                }
            }
        }
    }
}
