/*
 * Builds the parent management screen: a page header, a section navigation on the left, a
 * scrollable content column for the selected section, and a remote hint when the layout is not
 * compact. The caller owns all the shared state; this class reads it, resets a few values when the
 * section changes and passes the rest to TvSectionContent. The index in section picks the header
 * title, the scroll state from sectionScrolls and the content that is built. Pressing left inside
 * the content moves focus back to the navigation entry for the current section.
 */
package app.tvinfo.agent

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class ManagementShellContent(
    private val connectionLabel: String,
    private val section: MutableIntState,
    private val activity: MainActivity,
    private val updateOpen: MutableState<Boolean>,
    private val returnToUpdateOffer: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val navigation: TvSectionNavigation,
    private val rulesInitialSection: MutableIntState,
    private val overviewRestoreTarget: MutableState<String?>,
    private val language: String,
    private val sectionScrolls: List<ScrollState>,
    private val contentFocus: FocusRequester,
    private val contentHasFocus: MutableState<Boolean>,
    private val control: LocalControl,
    private val authority: ServiceAuthority,
    private val connection: AgentUi,
    private val overviewConnectionHint: String,
    private val connectionWizard: MutableState<Boolean>,
    private val viewerOpen: MutableState<Boolean>,
    private val advanced: MutableState<Boolean>,
    private val report: MutableState<JSONObject>,
    private val serviceEnabled: MutableState<Boolean>,
    private val viewingOptions: MutableState<LocalViewingOptions>,
    private val usage: MutableState<JSONObject>,
    private val rulePreview: MutableState<JSONObject?>,
    private val updateOfferFocus: FocusRequester,
    private val connectionHint: String,
    private val languageTargets: Map<String, FocusRequester>,
    private val returnToLanguage: MutableState<String?>,
    private val legalPrivacy: MutableState<Boolean?>,
    private val speechStatus: MutableState<JSONObject>,
    private val details: MutableState<Boolean>,
) {
    // Invoked as a call on the instance from within a composition; all state lives in the
    // constructor-held objects, so recomposition picks up their current values.
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(TvColors.background)
                .padding(
                    horizontal = tvWindowLayout().horizontalPadding,
                    vertical = if (tvWindowLayout().compact) 16.dp else 24.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The remembered back callback stays stable for the header while section and activity
            // are the same objects; the actual back logic and its effect on the update and status
            // states live in ManagementBack.backManagement.
            val onBack = remember(section, activity) {
                {
                    ManagementBack.backManagement(
                        activity,
                        updateOpen,
                        section,
                        returnToUpdateOffer,
                        status,
                    )
                }
            }
            // The header title is chosen from a five-entry list by section.intValue, so section
            // must stay in 0..4 or this indexing throws.
            TvPageHeader(
                tvText(
                    listOf(
                        "\u5bb6\u957f\u6982\u89c8",
                        "\u5bb6\u5ead\u8fde\u63a5",
                        "\u89c2\u770b\u65b9\u6848",
                        "\u6388\u6743\u4e0e\u5e2e\u52a9",
                        "\u8bbe\u7f6e\u4e0e\u8bca\u65ad",
                    )[section.intValue]
                ),
                tvText("\u5e94\u7528\u540d\u79f0") + " / " + tvText("\u5bb6\u957f\u7ba1\u7406"),
                connectionLabel,
                onBack,
            )
            // weight(1f) gives this row the height that is left after the header and the optional
            // remote hint.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // Switching sections resets per-section state: for example, selecting index 2 sets
                // section to 2, sets rulesInitialSection to 0, clears overviewRestoreTarget,
                // closes the update panel and empties the status text.
                val onSelect = remember(section, rulesInitialSection, overviewRestoreTarget) {
                    { index: Int ->
                        section.intValue = index
                        rulesInitialSection.intValue = 0
                        overviewRestoreTarget.value = null
                        updateOpen.value = false
                        status.value = ""
                    }
                }
                TvManagementNavigation(section.intValue, navigation, onSelect)
                // Section content is recreated whenever the section or the language changes.
                key(section.intValue, language) {
                    // sectionScrolls needs one entry per section index; because these states are
                    // created outside the key block, each section keeps its scroll position when
                    // the user switches away and back.
                    val scroll = sectionScrolls[section.intValue]
                    // hasFocus is true while focus is on the column or any of its children, so
                    // contentHasFocus tracks focus anywhere inside the section.
                    val onFocusChanged = remember {
                        { focusState: FocusState ->
                            contentHasFocus.value = focusState.hasFocus
                        }
                    }
                    val onMoveLeft = remember(navigation, section) {
                        { focusNavigationTarget(navigation, section) }
                    }
                    // Modifier order matters here: contentFocus can target the group,
                    // focusRestorer returns focus to the last focused child on re-entry, and the
                    // left key calls onMoveLeft.
                    TvScrollColumn(
                        scroll,
                        Modifier
                            .weight(1f)
                            .focusRequester(contentFocus)
                            .onFocusChanged(onFocusChanged)
                            .focusRestorer()
                            .focusGroup()
                            .moveTvFocus(Key.DirectionLeft, onMoveLeft),
                        Arrangement.spacedBy(12.dp),
                    ) {
                        // A new TvSectionContent is built on each composition of this block, and
                        // its invoke runs in the column's scope so its items land inside the
                        // scroll column.
                        with(TvSectionContent(
                            activity,
                            section,
                            control,
                            authority,
                            connection,
                            navigation,
                            connectionLabel,
                            overviewConnectionHint,
                            connectionWizard,
                            viewerOpen,
                            overviewRestoreTarget,
                            rulesInitialSection,
                            advanced,
                            report,
                            status,
                            updateOpen,
                            returnToUpdateOffer,
                            serviceEnabled,
                            viewingOptions,
                            usage,
                            rulePreview,
                            updateOfferFocus,
                            connectionHint,
                            languageTargets,
                            language,
                            returnToLanguage,
                            legalPrivacy,
                            speechStatus,
                            details,
                        )) { invoke() }
                    }
                }
            }
            if (!tvWindowLayout().compact) {
                TvRemoteHint()
            }
        }
    }

    // Moves focus back to the navigation entry of the current section.
    private fun focusNavigationTarget(
        navigation: TvSectionNavigation,
        section: MutableIntState,
    ): Boolean {
        // Returns the result of tryTvFocus on the navigation target for the current section index.
        return navigation.target(section.intValue).tryTvFocus()
    }
}
