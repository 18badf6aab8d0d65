/*
 * Draws one fixed caption at the bottom of a caller's Compose column, using the muted card color
 * and the caption type scale. The constructor takes focus targets, scroll states, status JSON,
 * flags and callbacks for the watching home screen. The caller builds an instance and then invokes
 * Content inside a Column, since Content is an extension on ColumnScope.
 */
package app.tvinfo.agent

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.tv.material3.Text
import org.json.JSONObject

/** Scrolling column content of the watching home: the closing hint. */
class TvWatchingHomeScrollContent(
    private val stacked: Boolean,
    private val targets: Map<String, FocusRequester>,
    private val onFocusChange: (String) -> Unit,
    private val scroll: ScrollState,
    private val heroScroll: ScrollState,
    private val heroTop: Int,
    private val readFocused: MutableState<Boolean>,
    private val readHeight: MutableIntState,
    private val status: JSONObject?,
    private val defaultCategory: String,
    private val serviceEnabled: Boolean,
    private val todayUnlocked: Boolean,
    private val offlineProtection: Boolean,
    private val hasNotice: Boolean,
    private val serviceStatus: JSONObject?,
    private val timezone: String,
    private val showViewer: Boolean,
    private val needsConnection: Boolean,
    private val updateOffer: @Composable ((Modifier) -> Unit),
    private val onConnect: () -> Unit,
    private val onClose: () -> Unit,
    private val onViewer: () -> Unit,
    private val rulePreview: JSONObject?,
    private val onRules: () -> Unit,
    private val connectionLabel: String,
    private val television: String,
    private val connectionHint: String,
    private val explain: androidx.compose.runtime.MutableState<Boolean>
) {
    /**
     * Being a ColumnScope extension, this can only be called from a Column's content lambda, and
     * its Text lands after whatever the caller has already placed there.
     */
    @Composable
    fun ColumnScope.Content() {
        // The string passes through tvText before display. Size and line height come from the
        // TvType caption values. With no modifier given, the Text takes only the width its text
        // needs.
        Text(
tvText("可返回原来的应用继续观看，不会自动播放。"),
color = tvCardMuted(),
fontSize = TvType.caption,
lineHeight = TvType.captionLine,
          )
    }
}
