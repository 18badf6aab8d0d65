/*
 * Shows a full-screen numeric PIN pad for a TV remote that either verifies an existing six-digit
 * PIN, sets or changes one with a second confirming entry, or, in recovery mode, first accepts an
 * eight-digit recovery code before a new PIN is set. Digits arrive from on-screen buttons or
 * number keys, accumulate in digits and appear only as a mask. submit validates them on the main
 * thread, runs the PinSecurity call on a single-thread worker and posts the outcome back through a
 * main-thread Handler. A result is accepted only if the view is still in the same attachment
 * (attachmentEpoch), still attached and focused, and the AdminSession generation moved as
 * expected. Callers learn the outcome through the verified, recovered and recoveryInputVisible
 * callbacks.
 */
package app.tvinfo.agent

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.compose.ui.graphics.toArgb

import app.tvinfo.core.PinHash

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * The constructor flags pick the mode: change and recover force setup, and grantAdminSession
 * decides whether a successful check also asks AdminSession for a grant. verified is required,
 * while the other callbacks default to no-ops.
 */
class PinPadView(
    context: Context,
    private val change: Boolean = false,
    private val recover: Boolean = false,
    private val recovered: (Boolean) -> Unit = {},
    private val recoveryInputVisible: (Boolean) -> Unit = {},
    private val beforeRecoverySave: () -> Unit = {},
    private val onBack: (() -> Unit)? = null,
    private val grantAdminSession: Boolean = true,
    private val verified: () -> Unit,
) : FrameLayout(context) {
    private val security = PinSecurity(context)
    // This is a var because onDetachedFromWindow shuts the executor down and onAttachedToWindow
    // replaces a shut-down one. One thread means queued PIN operations run one at a time, in
    // order.
    private var worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    // Holds the entered digits as plain text. It is cleared on submit and on detach, and the input
    // paths keep it no longer than requiredLength.
    private var digits = ""
    private val recovery = PinRecovery.get(context)
    // Both flags start from recover. needsRecoveryCode turns false once a recovery code is
    // accepted, while resetting stays true so the later PIN save goes through resetFromPhone.
    private var resetting = recover
    private var needsRecoveryCode = recover
    // Holds the challenge id captured when the recovery code verified. The reset refuses to run
    // without it, and a failed reset clears it so the code must be entered again.
    private var verifiedRecoveryId: String? = null
    // Setup mode applies when changing, when recovering, or when a granting pad finds no PIN
    // configured. A pad with grantAdminSession false and no PIN stays in verify mode.
    private var setup = change || recover || (grantAdminSession && !security.configured())
    // Holds the first of the two setup entries; null means the next complete entry is the first
    // one.
    private var first: String? = null
    // Bumped on every detach, so a worker result carrying an older value is treated as stale.
    private var attachmentEpoch = 0L
    private val heading = label(
        when {
            needsRecoveryCode -> tvText("输入 8 位一次性恢复码")
            change -> tvText("设置新的电视管理密码")
            setup -> tvText("设置电视管理密码")
            else -> tvText("输入电视管理密码")
        },
        TvType.page.value,
    )
    // Six hollow circles form the initial mask; render rewrites it for the current required
    // length.
    private val mask = label("○ ○ ○ ○ ○ ○", TvType.pin.value)
    private val message = label(
        when {
            recover -> tvText("输入家长手机显示的恢复码，无需旧密码。")
            setup -> tvText("6 位数字；请勿在孩子面前输入。")
            else -> tvText("验证后进入本次家长操作。")
        },
        TvType.body.value,
    )

    private val buttons = mutableListOf<Button>()
    private var recoveryButton: Button? = null
    private var backButton: Button? = null

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun label(value: String, size: Float) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(TvColors.text.toArgb())
        gravity = Gravity.CENTER
        setPadding(dp(8), dp(8), dp(8), dp(8))
    }

    // Index into buttons of the last key that held focus. Each key's focus listener updates it, so
    // focus can return there from the back button or the recovery button.
    private var lastKey = 0

    // Refocuses that key only if it is enabled, so it returns false while keys are disabled during
    // a check.
    private fun restoreKeyFocus(): Boolean {
        val target = buttons.getOrNull(lastKey)?.takeIf(Button::isEnabled)
        return target?.requestFocus() == true
    }

    // Moves focus by hand over the 3-column grid, where a button's index is row*3+column. From "5"
    // (index 4), UP goes to index 1 ("2") and DOWN to index 7 ("8"). From "1" (index 0), UP gives
    // index -3 and so the back button; from "0" (index 10), DOWN gives 13 and so recoveryButton. LEFT
    // and RIGHT stop at row ends by checking index % 3.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val currentIndex = buttons.indexOfFirst { it.hasFocus() }
        if (currentIndex >= 0 && buttons[currentIndex].isEnabled) {
            fun view(index: Int) = buttons.getOrNull(index)
            val target = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> view(currentIndex - 3) ?: backButton
                KeyEvent.KEYCODE_DPAD_DOWN -> view(currentIndex + 3) ?: recoveryButton
                KeyEvent.KEYCODE_DPAD_LEFT -> if (currentIndex % 3 > 0) view(currentIndex - 1) else null
                KeyEvent.KEYCODE_DPAD_RIGHT -> if (currentIndex % 3 < 2) view(currentIndex + 1) else null
                else -> return dispatchNonDirectionalKey(event)
            }
            // Directional keys are consumed on both down and up, so focus stays put at an edge
            // with no target. The one exception is in recovery mode: LEFT at the left edge is
            // passed to the default handling.
            if (!recover || event.keyCode != KeyEvent.KEYCODE_DPAD_LEFT || target != null) {
                if (event.action == KeyEvent.ACTION_DOWN && target != null) {
                    target.requestFocus()
                }
                return true
            }
            return super.dispatchKeyEvent(event)
        }
        // From the back button, DOWN returns to the last focused key, as does UP from the recovery
        // button, instead of using the default focus search.
        if ((backButton?.isFocused == true && event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            || (recoveryButton?.isFocused == true && event.keyCode == KeyEvent.KEYCODE_DPAD_UP)
        ) {
            if (event.action == KeyEvent.ACTION_DOWN) restoreKeyFocus()
            return true
        }
        return dispatchNonDirectionalKey(event)
    }

    // Handles digit, ENTER and DEL keys on key-down; other keys and all key-up events get the
    // default handling.
    private fun dispatchNonDirectionalKey(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            // While a check is running the keys are disabled and key presses
            // get the default handling.
            if (buttons.any { !it.isEnabled }) return super.dispatchKeyEvent(event)
            when (event.keyCode) {
                in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                    // Digits beyond the required length are dropped but still consumed.
                    if (digits.length < requiredLength()) {
                        digits += (event.keyCode - KeyEvent.KEYCODE_0).toString()
                        render()
                    }
                    return true
                }
                // ENTER submits only when the entry is complete and only on the first press, so a
                // held key consumes repeats without submitting again. An incomplete entry falls
                // through to the default handling.
                KeyEvent.KEYCODE_ENTER -> if (digits.length == requiredLength()) {
                    if (event.repeatCount == 0) submit()
                        return true
                }
                KeyEvent.KEYCODE_DEL -> {
                    // DEL on an empty entry leaves it empty, because dropLast on "" returns "".
                    digits = digits.dropLast(1)
                    render()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /** Reports whether the recovery code input should currently be shown. */
    fun syncRecoveryAvailability() {
        // Only recovery pads report. The input is shown only while a code is still needed and the
        // view is attached with window focus.
        if (recover) {
            recoveryInputVisible(needsRecoveryCode && isAttachedToWindow && hasWindowFocus())
        }
    }

    /**
     * Replaces the heading and explanation when the pad only verifies an
     * existing PIN.
     */
    fun setPurpose(title: String, explanation: String) {
        // Ignored in setup mode so the setup prompts are not overwritten.
        if (!setup) {
            heading.text = title
            message.text = explanation
        }
    }

    // 8 while a recovery code is expected, 6 for every PIN entry.
    private fun requiredLength() = if (needsRecoveryCode) 8 else 6

    private fun render() {
        // With a required length of 6 and digits "12", the mask reads "● ● ○ ○ ○ ○" and the
        // description gets 2 and 6.
        mask.text = (0 until requiredLength()).joinToString(" ") { index ->
            if (index < digits.length) "●" else "○"
        }
        mask.contentDescription = tvText(
            "已输入 {0} 位，共 {1} 位",
            digits.length,
            requiredLength(),
        )
    }

    // Runs each complete entry through stages in order: recovery code check, first setup entry,
    // confirmation match, then the background save or verify. Digits are cleared before any stage,
    // so a rejected entry always starts empty.
    private fun submit() {
        if (digits.length != requiredLength()) {
            message.text = tvText("请输入完整的 {0} 位数字", requiredLength())
            return
        }
        val entered = digits
        digits = ""
        render()
        if (needsRecoveryCode) {
            // An exception from the check counts as an invalid code.
            val valid = runCatching { recovery.verifyRecoveryCode(entered) }.getOrDefault(false)
            if (!valid) {
                // attemptsRemaining is read again for the message; at zero the pad asks the parent
                // to wait instead of offering a retry count.
                message.text = if (recovery.attemptsRemaining() == 0) {
                    tvText("本次恢复尝试次数已用完，请等待授权过期后在手机重新验证。")
                } else {
                    tvText("恢复码不正确或授权已失效。剩余 {0} 次尝试。", recovery.attemptsRemaining())
                }
                return
            }
            // The pad stays in setup with resetting true, so the next two entries set the new PIN.
            verifiedRecoveryId = recovery.challengeId()
            needsRecoveryCode = false
            recoveryInputVisible(false)
            heading.text = tvText("设置新的电视管理密码")
            message.text = tvText("6 位数字；原有观看约定、用量和锁定保留。")
            render()
            return
        }
        if (setup && first == null) {
            // Only the first setup entry is checked with PinHash.acceptable; the confirming entry
            // only has to match it.
            if (!PinHash.acceptable(entered)) {
                message.text = tvText("请避免连续或全部相同的数字")
                return
            }
            first = entered
            heading.text = tvText("再次输入密码确认")
            return
        }
        // A mismatch discards the first entry and restarts the two-step setup.
        if (setup && first != entered) {
            first = null
            heading.text = tvText("重新设置电视管理密码")
            message.text = tvText("两次密码不一致，请重新输入")
            return
        }
        // Keys and the recovery button stay disabled until the result is posted back, and
        // dispatchNonDirectionalKey defers to default handling while any key is disabled.
        buttons.forEach { it.isEnabled = false }
        recoveryButton?.isEnabled = false
        message.text = tvText("正在安全校验…")
        // The session generation and attachment epoch are captured on the main thread, so the
        // posted result can tell whether anything changed while the worker ran.
        val sessionGeneration = AdminSession.generation
        val epoch = attachmentEpoch
        worker.execute {
            // Setup branches yield null on success. The value returned by verify is used directly:
            // null means success, and a non-null value is shown as the message. Any exception
            // becomes a failure.
            val result = runCatching {
                if (setup) {
                    if (resetting) {
                        val recoveryChallenge = verifiedRecoveryId
                            ?: error("RECOVERY_CODE_REQUIRED")
                        security.resetFromPhone(context, entered, recoveryChallenge, beforeRecoverySave)
                    } else if (change) {
                        security.change(entered)
                    } else {
                        security.setup(entered)
                    }
                    null
                } else {
                    security.verify(entered)
                }
            }
            // UI state is only touched back on the main thread.
            main.post {
                buttons.forEach { it.isEnabled = true }
                recoveryButton?.isEnabled = true
                // A successful reset in the same attachment reports through recovered rather than
                // verified, whether or not the window still has focus.
                if (resetting && result.isSuccess && isAttachedToWindow && epoch == attachmentEpoch) {
                    first = null
                    digits = ""
                    recoveryInputVisible(false)
                    // The reset counts as authorized only while the window has
                    // focus and the session advanced exactly once meanwhile.
                    val authoritativePin = hasWindowFocus()
                        && AdminSession.generation == sessionGeneration + 1L
                    // With generation 7 captured before the worker and 8 now, this reports true; a
                    // generation still at 7, or one at 9, reports false.
                    recovered(authoritativePin)
                    return@post
                }
                if (epoch != attachmentEpoch || !isAttachedToWindow || !hasWindowFocus()) {
                    // The attempt outlived its attachment or focus; start over
                    // from the initial state.
                    if (isAttachedToWindow) {
                        // Recomputes the mode the same way the field initializers do, re-reading
                        // security.configured().
                        setup = change || recover || (grantAdminSession && !security.configured())
                        resetting = recover
                        needsRecoveryCode = recover
                        this.first = null
                        digits = ""
                        render()
                        heading.text = tvText(
                            when {
                                needsRecoveryCode -> "输入 8 位一次性恢复码"
                                change -> "设置新的电视管理密码"
                                setup -> "设置电视管理密码"
                                else -> "输入电视管理密码"
                            },
                        )
                        message.text = tvText("请重新验证电视管理密码。")
                    }
                    return@post
                }
                // Success here means no exception and a null value. A returned non-null value,
                // even when isSuccess is true, goes to the failure branch and becomes the message.
                if (result.isSuccess && result.getOrNull() == null) {
                    if (change) {
                        // A change does not grant anything: verified runs only if the session is
                        // still valid and its generation did not move.
                        if (AdminSession.valid() && AdminSession.generation == sessionGeneration) {
                            verified()
                        } else {
                            message.text = tvText("请重新验证电视管理密码。")
                        }
                    } else if (!grantAdminSession && AdminSession.generation == sessionGeneration) {
                        verified()
                    } else if (grantAdminSession &&
                        AdminSession.grantIfCurrent(sessionGeneration)
                    ) {
                        verified()
                    } else {
                        message.text = tvText("请重新验证家长密码。")
                    }
                } else {
                    // A failed reset drops back to asking for a recovery code, discarding the
                    // accepted challenge and the first entry.
                    if (resetting) {
                        first = null
                        verifiedRecoveryId = null
                        needsRecoveryCode = true
                        heading.text = tvText("输入 8 位一次性恢复码")
                        recoveryInputVisible(hasWindowFocus())
                        render()
                    }
                    message.text = result.getOrNull() ?: if (resetting) {
                        tvText("恢复授权已失效或安全存储暂不可用，请到手机重新验证。")
                    } else {
                        tvText("安全存储不可用，请保留应用数据并联系管理员")
                    }
                    // After a failure, focus goes to the first key, "1".
                    buttons.first().requestFocus()
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reattaching after a detach needs a new executor, since the old one was shut down.
        if (worker.isShutdown) worker = Executors.newSingleThreadExecutor()
        // The companion holds the most recently attached pad only weakly.
        visible = WeakReference(this)
        render()
        // Posted so that the availability check runs after attachment completes rather than inside
        // this callback.
        if (recover) post { syncRecoveryAvailability() }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Hides the recovery input whenever the window loses focus, and shows it again on
        // regaining focus if a code is still needed.
        if (recover) recoveryInputVisible(hasWindowFocus && needsRecoveryCode && isAttachedToWindow)
        // When the window regains focus and nothing inside the pad holds focus, the first key
        // takes it.
        if (hasWindowFocus) post {
            if (isAttachedToWindow && hasWindowFocus() && !hasFocus()) buttons.first().requestFocus()
        }
    }

    init {
        setBackgroundColor(TvColors.background.toArgb())
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(20), dp(24), dp(20))
        }
        // The column sits in a ScrollView so every key stays reachable on short screens;
        // fillViewport lets the centered content fill the viewport when it is shorter.
        val scroll = ScrollView(context).apply {
            isFillViewport = true
            addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        heading.maxWidth = dp(660)
        message.maxWidth = dp(660)
        // A polite live region lets screen readers announce message changes such as errors without
        // focus moving.
        message.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        content.addView(heading)
        content.addView(mask)
        content.addView(message)
        // This key order fixes button indices 0..11, which dispatchKeyEvent's arithmetic relies
        // on: digits 1-9 at 0..8, then BACKSPACE at 9, "0" at 10 and CONFIRM at 11.
        val grid = listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("BACKSPACE", "0", "CONFIRM"),
        )
        grid.forEach { keys ->
            val row = LinearLayout(context).apply { gravity = Gravity.CENTER }
            keys.forEach { key ->
                val keyIndex = buttons.size
                val button = TvNativeAction(context, focusScale = 1.05f).apply {
                    text = when (key) {
                        "BACKSPACE" -> tvText("删除")
                        "CONFIRM" -> tvText("确认")
                        else -> key
                    }
                    contentDescription = text
                    isSingleLine = key.length == 1
                    isAllCaps = false
                    // Single-digit keys use the large digit size; the two word keys use caption
                    // size and may wrap.
                    textSize = if (key.length == 1) TvType.pinDigit.value else TvType.caption.value
                    isFocusable = true
                    isFocusableInTouchMode = true
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    minHeight = dp(56)
                    minimumHeight = dp(56)
                    minWidth = 0
                    minimumWidth = 0
                    setPadding(dp(4), dp(5), dp(4), dp(5))
                    setOnFocusChangeListener { _, hasFocus -> if (hasFocus) lastKey = keyIndex }
                    setOnClickListener {
                        when (key) {
                            "BACKSPACE" -> digits = digits.dropLast(1)
                            "CONFIRM" -> {
                                submit()
                                return@setOnClickListener
                            }
                            else -> {
                                // Digit clicks past the required length are ignored and skip
                                // render.
                                if (digits.length >= requiredLength()) return@setOnClickListener
                                digits += key
                            }
                        }
                        render()
                    }
                }
                buttons += button
                row.addView(button, LinearLayout.LayoutParams(dp(104), LayoutParams.WRAP_CONTENT).apply {
                    setMargins(dp(6), dp(5), dp(6), dp(5))
                })
            }
            content.addView(row)
        }
        content.addView(
            label(
                tvText("用方向键选数字，按确认键输入；输入完成后选择“确认”。"),
                TvType.body.value,
            ),
        )
        // The recovery button is offered only on granting pads outside recovery mode when a PIN
        // already exists.
        if (grantAdminSession && !recover && security.configured()) {
            recoveryButton = TvNativeAction(context, focusScale = 1.025f).apply {
                text = tvText("忘记密码")
                textSize = TvType.action.value
                setPadding(dp(16), dp(8), dp(16), dp(8))
                contentDescription = tvText("忘记密码，无需旧密码即可进入手机恢复")
                setOnClickListener { openPINRecovery(context) }
            }
            content.addView(recoveryButton, LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(10) })
        }
        if (onBack != null) {
            // The back button sits in the FrameLayout's top-start corner above the scroll content,
            // not in the column; UP from the top key row reaches it.
            backButton = TvNativeAction(context, focusScale = 1.025f, back = true).apply {
                text = tvText("返回")
                contentDescription = tvText("返回")
                textSize = TvType.action.value
                setPadding(dp(25), dp(4), dp(9), dp(4))
                setOnClickListener { onBack.invoke() }
            }
            addView(
                backButton,
                LayoutParams(dp(114), dp(48), Gravity.TOP or Gravity.START).apply {
                    marginStart = dp(24)
                    topMargin = dp(20)
                },
            )
        }
        // Focus the first key once the view has been laid out.
        post {
            render()
            buttons.first().requestFocus()
        }
        mask.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        mask.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        // Excludes the pad and all its keys from autofill.
        importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
    }

    /** Layout previews are not supported; this always fails. */
    fun debugLayoutPreview(file: File): JSONObject {
        error("Check failed.")
    }

    override fun onDetachedFromWindow() {
        // Detaching wipes any partial entry and any first setup entry, so a reattached pad starts
        // clean.
        attachmentEpoch += 1
        first = null
        digits = ""
        if (recover) recoveryInputVisible(false)
        render()
        // Results still pending on the worker are ignored via attachmentEpoch.
        worker.shutdown()
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * Set on each attach and never cleared on detach, so callers must check the referent for
         * null.
         */
        var visible: WeakReference<PinPadView> = WeakReference(null)
            private set
    }
}
