/*
 * Shows the timezone note for the rule plans, preceded by the fallback note only while the shared
 * section index is 0.
 */
package app.tvinfo.agent

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class RulePlansTimezoneNoteContent(
    private val timezone: String,
    private val section: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        if (section.intValue == 0) RuleFallbackNote()
        RuleTimezoneNote(timezone)
    }
}
