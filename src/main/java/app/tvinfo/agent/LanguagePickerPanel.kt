/*
 * Lists one button per entry in TvLanguage.options, marks the entry equal to language as selected,
 * and applies a new language on click. Each button takes focus through the FocusRequester stored
 * under its code in languageTargets.
 */
package app.tvinfo.agent

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

internal class LanguagePickerPanel(
    private val languageTargets: Map<String, FocusRequester>,
    private val language: String,
    private val activity: MainActivity,
    private val returnToLanguage: MutableState<String?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(
            text = tvText("语言"),
            fontSize = TvType.section,
            fontWeight = FontWeight.SemiBold,
        )
        TvLanguage.options.forEach { (code, label) ->
            Spacer(Modifier.height(10.dp))
            // The "system" code gets its own label instead of the one from options. getValue
            // throws if languageTargets has no entry for a code, so the map must hold one for
            // every option.
            ProbeButton(
                if (code == "system") tvText("跟随系统") else label,
                Modifier.focusRequester(languageTargets.getValue(code)),
                selected = language == code,
            onClick = {
                if (language != code) {
                    // Clicking the current language does nothing; otherwise the code is stored in
                    // returnToLanguage before TvLanguage.select is called.
                    returnToLanguage.value = code
                    TvLanguage.select(activity, code)
                }
            },
            )
        }
    }
}
