/*
 * Shows the system text-to-speech status inside a column: a heading, a diagnostic line built from
 * the reason field of speechStatus, the supported languages, and two buttons. One button opens the
 * system speech settings and the other asks AgentRuntime to check speech again. Both buttons
 * report progress or failure through the shared status string, not through this panel.
 */
package app.tvinfo.agent

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import org.json.JSONObject

@Composable
internal fun ColumnScope.SpeechPanel(
    activity: MainActivity,
    speechStatus: MutableState<JSONObject>,
    status: MutableState<String>
) {
                    Text(tvText("系统语音朗读"), fontSize = TvType.section, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(12.dp))
                    val speechDetail = speechDiagnostic(speechStatus.value.optString("reason"))
                    Text(speechDetail, color = TvColors.muted, fontSize = TvType.body, lineHeight = TvType.bodyLine)
                    // The language row appears only when the languages array exists and is not
                    // empty. Codes are joined with a middle dot, so ["en", "ja"] becomes English ·
                    // 日本語, and any code not listed below gets the Korean label.
                    speechStatus.value.optJSONArray("languages")?.takeIf { it.length() > 0 }?.let { languages ->
                        Text(
                            (0 until languages.length()).joinToString(" · ") { index ->
                                when (languages.getString(index)) {
                                    "zh-Hans" -> tvText("简体中文")
                                    "zh-Hant" -> tvText("繁體中文")
                                    "en" -> tvText("English")
                                    "ja" -> tvText("日本語")
                                    else -> tvText("한국어")
                                }
                            },
                            color = TvColors.accent,
                            fontSize = TvType.body
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(tvText("使用系统语音引擎，部分音色需要联网。"), color = TvColors.muted, fontSize = TvType.body)
                    Spacer(Modifier.height(14.dp))
                    // Status is set only if both intents throw, which leaves the user a hint to
                    // install or enable the speech engine and the languages it needs.
                    ProbeButton(tvText("系统语音设置")) {
                        // Fall back to the accessibility settings when the TTS settings screen cannot be opened.
                        runCatching { activity.startActivity(Intent("com.android.settings.TTS_SETTINGS")) }
                            .recoverCatching { activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
                            .onFailure { status.value = tvText("请在电视系统设置中安装或启用语音引擎和所需语言。") }
                    }
                    Spacer(Modifier.height(10.dp))
                    ProbeButton(tvText("重新检查系统语音")) {
                        // This panel shows new results only after speechStatus.value is replaced;
                        // the status message just tells the user to wait.
                        AgentRuntime.refreshSpeech()
                        status.value = tvText("正在重新检查系统语音，请稍候刷新手机。")
                    }
}
