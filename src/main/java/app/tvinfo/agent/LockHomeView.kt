/*
 * Builds a vertically centred TV lock screen: text lines, a row with the primary password action
 * and parental management, a second row with recovery and an optional adult-viewing action, a
 * hidden update button, and two caption lines. The constructor sets up D-pad focus between the
 * buttons. `update` fills the text lines and hides blank ones, and `showUpdate` maps an update
 * state onto the update button and status caption. Every line and button goes into `publicViews`,
 * which `layoutReport` walks to report positions and clipping against a viewport, so new views
 * must be added the same way to be measured.
 */
package app.tvinfo.agent

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.text.Layout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import org.json.JSONArray
import org.json.JSONObject

class LockHomeView(
    context: Context,
    manual: Boolean,
    private val translate: (String) -> String = { value: String -> tvText(value) },
    onUnlock: () -> Unit,
    onManage: () -> Unit,
    onRecover: () -> Unit,
    onAdult: () -> Unit,
    unlockChoices: Boolean = false,
    rebootProtection: Boolean = false,
    onUpdate: () -> Unit = {}
) : LinearLayout(context) {
    val heading: TextView
    val summary: TextView
    val renewal: TextView
    val playback: TextView
    val primary: Button
    val updateAction: Button
    val explanation: TextView
    private val updateStatus: TextView
    // Views measured by layoutReport, in the order init adds them.
    private val publicViews = mutableListOf<View>()

    init {
        heading = label(TvType.page.value)
        summary = label(TvType.body.value)
        renewal = label(TvType.body.value)
        playback = label(TvType.body.value, muted = true)
        explanation = label(TvType.caption.value, muted = true)
        updateStatus = label(TvType.caption.value)
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addLine(heading, 12)
        addLine(summary, 8)
        addLine(renewal, 8)
        addLine(playback, 16)
        val actions = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
        }
        addView(actions, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Reboot protection overrides both manual mode and unlockChoices: manual=true with
        // rebootProtection=true gives false, so the primary button gets the timed ten-minute
        // label.
        val showUnlockChoices = !rebootProtection && (manual || unlockChoices)
        primary = makeAction(
            context,
            if (showUnlockChoices) "密码解锁" else "密码加时 10 分钟",
            true,
            onUnlock
        ).apply {
            contentDescription = translate(
                if (showUnlockChoices) "输入电视管理密码解锁" else "电视管理密码 · 临时允许 10 分钟"
            )
        }
        val manageAction = makeAction(context, "家长管理", false, onManage)
        val recoverAction = makeAction(context, "忘记密码", false, onRecover)
        // There is no adult action in manual mode or under reboot protection. The focus wiring
        // below falls back to recoverAction when this is null.
        val adultAction = if (manual || rebootProtection) {
            null
        } else {
            makeAction(context, "大人观看", false, onAdult)
        }
        addAction(actions, primary)
        addAction(actions, manageAction)
        val secondaryActions = LinearLayout(context).apply {
            orientation = HORIZONTAL
        }
        addView(secondaryActions, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
        addAction(secondaryActions, recoverAction)
        adultAction?.let { addAction(secondaryActions, it) }
        // Starts GONE, and only showUpdate makes it visible when a candidate exists.
        updateAction = makeAction(context, "查看应用更新", false, onUpdate).apply {
            visibility = GONE
        }
        addView(updateAction, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
        publicViews += updateAction
        addLine(updateStatus, 0)
        updateStatus.visibility = GONE
        addLine(explanation, 0)
        (explanation.layoutParams as LayoutParams).topMargin = dp(8)
        // Explicit focus ids form a fixed grid: primary and manage on top, recover and adult
        // below. Manage goes down to adult when it exists, otherwise to recover.
        primary.nextFocusRightId = manageAction.id
        manageAction.nextFocusLeftId = primary.id
        primary.nextFocusDownId = recoverAction.id
        recoverAction.nextFocusUpId = primary.id
        manageAction.nextFocusDownId = (adultAction ?: recoverAction).id
        adultAction?.let {
            it.nextFocusUpId = manageAction.id
            it.nextFocusLeftId = recoverAction.id
            recoverAction.nextFocusRightId = it.id
        }
    }

    // Converts dp to pixels, truncating toward zero; for example, 8 dp at density 1.5 gives 12 px.
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun label(size: Float, muted: Boolean = false) = TextView(context).apply {
        textSize = size
        includeFontPadding = false
        gravity = Gravity.CENTER
        setTextColor((if (muted) TvColors.muted else TvColors.text).toArgb())
        // Adds 3 dp of extra spacing between lines with no multiplier on line height.
        setLineSpacing(dp(3).toFloat(), 1f)
        // Balanced line breaking is applied only on Android 10 (Q) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            breakStrategy = Layout.BREAK_STRATEGY_BALANCED
        }
    }

    private fun addLine(view: TextView, margin: Int) {
        addView(view, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(margin) })
        publicViews += view
    }

    private fun makeAction(
        context: Context,
        value: String,
        primary: Boolean,
        action: () -> Unit
    ) = TvNativeAction(
        context = context,
        primary = primary,
        focusScale = ActionFocusScale
    ).apply {
        text = translate(value)
        textSize = TvType.action.value
        gravity = Gravity.CENTER
        minHeight = dp(56)
        minimumHeight = dp(56)
        setPadding(dp(16), dp(10), dp(16), dp(10))
        // Each button gets a fresh id so the nextFocus*Id links in init point to distinct views.
        id = generateViewId()
        isFocusableInTouchMode = true
        // Focus moves to the clicked button before the callback runs, so a touch click leaves
        // focus where a D-pad click would.
        setOnClickListener {
            requestFocus()
            action()
        }
    }

    private fun addAction(row: LinearLayout, button: Button) {
        // Zero width with weight 1 splits each row equally among its buttons.
        row.addView(button, LayoutParams(0, WRAP_CONTENT, 1f).apply {
            marginStart = dp(4)
            marginEnd = dp(4)
        })
        publicViews += button
    }

    fun update(title: String, detail: String, renewalLine: String, playbackLine: String, hint: String) {
        heading.text = title
        summary.text = detail
        renewal.text = renewalLine
        playback.text = playbackLine
        explanation.text = hint
        // heading is left out of this list, so it stays visible even with an empty title.
        listOf(summary, renewal, playback, explanation).forEach { value ->
            value.visibility = if (value.text.isNullOrBlank()) GONE else VISIBLE
        }
    }

    fun showUpdate(state: TVUpdateUi) {
        val candidate = state.candidate
        // Any other phase maps to an empty status, which hides the caption below.
        val status = when (state.phase) {
            "INSTALLER",
            "PERMISSION",
            "READY" -> tvText("安装包已就绪。电视解锁后，在应用内继续安装。")
            "DOWNLOADING" -> tvText("正在下载更新 · {0}%", state.progress)
            "VERIFYING" -> tvText("正在核验安装包…")
            "FAILED" -> tvText(updateError(state.error))
            else -> ""
        }
        val available = candidate != null
        // Focus moves to primary before the button is hidden, so it is not left on a GONE view.
        if (!available && updateAction.hasFocus()) primary.requestFocus()
        updateAction.visibility = if (available) VISIBLE else GONE
        candidate?.let {
            val label = tvText("发现电视端新版本 {0}", it.versionName)
            // The label is reassigned only when it changes, so repeated identical states leave the
            // text alone.
            if (updateAction.text != label) updateAction.text = label
        }
        if (updateStatus.text != status) updateStatus.text = status
        // Because && binds tighter than ||, the caption shows only with a non-empty status and
        // either a candidate or the error UPDATE_WITHDRAWN. For example, FAILED with no candidate
        // shows only for UPDATE_WITHDRAWN.
        updateStatus.visibility =
            if (status.isEmpty() || !available && state.error != "UPDATE_WITHDRAWN") GONE else VISIBLE
    }

    fun layoutReport(viewport: ViewGroup): JSONObject {
        val viewportHeight = viewport.height
        val visibleRows = publicViews.filter { visibleInViewport(viewport, it) }
        val rows = visibleRows.map { row ->
            val rect = Rect()
            row.getDrawingRect(rect)
            // Moves the row's rect into viewport coordinates so top and bottom compare directly
            // with viewportHeight.
            viewport.offsetDescendantRectToMyCoords(row, rect)
            // Buttons are TextViews too, so they are checked for clipping as well; other views
            // count as unclipped.
            val clipped = (row as? TextView)?.let { text ->
                val innerHeight = text.height - text.compoundPaddingTop - text.compoundPaddingBottom
                // Text counts as clipped when its laid-out height exceeds the height inside
                // compound padding. A row with no layout yet counts as unclipped.
                text.layout?.height?.let { it > innerHeight } == true
            } ?: false
            JSONObject()
                .put("top", rect.top)
                .put("bottom", rect.bottom)
                .put("textClipped", clipped)
        }
        val report = JSONObject()
            .put("viewportHeight", viewportHeight)
            .put("contentHeight", height)
            .put("rows", JSONArray(rows))
        // Fits only when every visible row lies inside the viewport with its text unclipped.
        return if (rows.isEmpty()) {
            // With no visible rows, the report says the content does not fit.
            report.put("fits", false)
        } else {
            report.put(
                "fits",
                rows.all { row -> !row.getBoolean("textClipped") && row.getInt("top") >= 0 && row.getInt("bottom") <= viewportHeight }
            )
        }
    }

    // Walks up from the target; every view on the way to the viewport must be visible.
    private fun visibleInViewport(viewport: ViewGroup, target: View): Boolean {
        // If the walk reaches a view with no View parent without meeting the viewport, the target
        // is not inside it and the result is false.
        var current: View? = target
        while (current != null) {
            if (current.visibility != VISIBLE) return false
            if (current === viewport) return true
            current = current.parent as? View
        }
        return false
    }

    private companion object {
        const val ActionFocusScale = 1.025f
    }
}
