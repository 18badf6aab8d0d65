/*
 * Shows the terms or privacy document, chosen by `privacy`, in a scrollable column that buttons
 * page through for remote control. A LaunchedEffect fetches it off the main thread and writes
 * three state holders (result, loading, failed) that the column reads. The retry button restarts
 * the fetch by bumping a counter used as the effect key. In privacy mode the panel also offers
 * withdrawal of identifier consent and of telemetry consent, each swapping its button for a notice
 * once done.
 */
package app.tvinfo.agent

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LegalDocumentPanel(context: Context, privacy: Boolean, onBack: () -> Unit) {
    // Holds the last successful result and is never reset to null, so a failed reload keeps the
    // earlier document on screen below the error line.
    val state = remember { mutableStateOf<LegalDocuments.Result?>(null) }
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    // Used only as a key of the LaunchedEffect below; each increment cancels any running load and
    // starts a new one.
    val reloadTick = remember { mutableIntStateOf(0) }
    // Keyed on `privacy`, so switching document kind re-reads consent; in terms mode it is always
    // false.
    val identifiersAllowed = remember(privacy) {
        mutableStateOf(privacy && DeviceHardware.identifierConsent(context))
    }
    val withdrawalFailed = remember(privacy) { mutableStateOf(false) }
    BackHandler(enabled = true, onBack = onBack)
    val retryFocus = remember { FocusRequester() }
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Read on every composition; a different code restarts the load, like a retry.
    val language = TvLanguage.code()
    LaunchedEffect(reloadTick.intValue, language) {
        loading.value = true
        failed.value = false
        // runCatching also catches the cancellation thrown when the effect restarts, hence the
        // rethrow below.
        runCatching {
            withContext(Dispatchers.IO) {
                LegalDocuments(context).load(language)
            }
        }.onSuccess {
            state.value = it
        }.onFailure {
            // A cancelled run (reload or language change) leaves the flags to the run that replaced it.
            if (it is CancellationException) throw it
            failed.value = true
        }
        // Reached only after success or an ordinary failure, so a cancelled run never clears the
        // loading flag the replacing run has just set.
        loading.value = false
    }
    TvBackScope {
        Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tvText(if (privacy) "隐私政策" else "用户协议"),
                    Modifier.weight(1f),
                    fontSize = TvType.page,
                    lineHeight = TvType.pageLine
                )
                TvBackButton(onClick = onBack)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) {
                    // Carries `retryFocus`, so the withdrawal handler has a stable target for
                    // focus.
                    ProbeButton(tvText("检查更新"), Modifier.focusRequester(retryFocus).tvBackOnUp()) {
                        reloadTick.intValue += 1
                    }
                }
                // Each scroll button pages by three quarters of the visible height.
                Box(Modifier.weight(1f)) {
                    ProbeButton(tvText("向上滚动")) {
                        // Example: viewport 800, offset 1000 gives 1000 - 600 = 400; from offset
                        // 300 the result -300 is clamped to 0.
                        scope.launch { scroll.animateScrollTo((scroll.value - scroll.viewportSize * 3 / 4).coerceAtLeast(0)) }
                    }
                }
                Box(Modifier.weight(1f)) {
                    ProbeButton(tvText("向下滚动")) {
                        // Example: viewport 800, offset 1000, maxValue 1500 gives 1600, clamped to
                        // 1500.
                        scope.launch { scroll.animateScrollTo((scroll.value + scroll.viewportSize * 3 / 4).coerceAtMost(scroll.maxValue)) }
                    }
                }
            }
            if (privacy) {
                if (identifiersAllowed.value) {
                    ProbeButton(tvText("撤回设备标识授权")) {
                        // The flag is the negation of the call's result, so a false return keeps
                        // the button and shows the error text beneath it.
                        withdrawalFailed.value = !DeviceHardware.withdrawIdentifierConsent(context)
                        if (!withdrawalFailed.value) {
                            // Move focus away before this button leaves the composition.
                            retryFocus.requestFocus()
                            identifiersAllowed.value = false
                        }
                    }
                    if (withdrawalFailed.value) {
                        Text(
                            tvText("撤回失败，请重试。"),
                            color = TvColors.accent,
                            fontSize = TvType.body
                        )
                    }
                } else {
                    Text(
                        tvText("已停止分享设备识别信息。"),
                        fontSize = TvType.body,
                        lineHeight = TvType.bodyLine
                    )
                }
            }
            // weight(1f) gives this column the height left after the rows above; that viewport is
            // what the scroll buttons page by.
            Column(Modifier.weight(1f).verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                if (loading.value) Text(tvText("正在读取协议…"), fontSize = TvType.body, lineHeight = TvType.bodyLine)
                if (failed.value) Text(tvText("协议暂时无法读取，请联网后重试。"), color = TvColors.accent, fontSize = TvType.body, lineHeight = TvType.bodyLine)
                state.value?.let { value ->
                    val document = value.document
                    if (value.offline) {
                        Text(tvText("当前显示离线缓存，联网后请检查更新。"), color = TvColors.accent, fontSize = TvType.body, lineHeight = TvType.bodyLine)
                    }
                    // When neither flag reads true a warning is shown, but the body is still
                    // rendered.
                    val accessible = document.optBoolean("canRegister") || document.optBoolean("bundled")
                    if (!accessible) Text(tvText("协议暂不可用，请稍后重试。"), color = TvColors.accent, fontSize = TvType.body, lineHeight = TvType.bodyLine)
                    // The body key follows the same `privacy` switch as the title.
                    LegalMarkdownView(context, document.optString(if (privacy) "privacyBody" else "termsBody"))
                    if (privacy) {
                        // Read from ProductTelemetry once when this block first composes;
                        // afterwards only the button below changes it.
                        val withdrawn = remember { mutableStateOf(ProductTelemetry.get(context).withdrawn) }
                        Text(tvText("撤回后停止可选统计，不影响配对、提醒和已购服务。"), fontSize = TvType.body, lineHeight = TvType.bodyLine)
                        if (withdrawn.value) {
                            Text(tvText("已停止采集；联网后处理关联数据删除。"), fontSize = TvType.body)
                        } else {
                            ProbeButton(tvText("撤回并请求删除")) {
                                // The state flip comes after the call, so the notice replaces the
                                // button on the next recomposition.
                                ProductTelemetry.get(context).withdrawConsent()
                                withdrawn.value = true
                            }
                        }
                    }
                }
            }
        }
    }
}
