package app.tvinfo.agent

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import org.json.JSONObject

/**
 * The parent management shell: ManagementShellContent draws it from the state handed in, and
 * StatusRefreshLoop keeps that state live once a second while management stays unlocked.
 */
@Composable
internal fun TvBackContent(
    connectionLabel: String,
    section: MutableIntState,
    activity: MainActivity,
    updateOpen: MutableState<Boolean>,
    returnToUpdateOffer: MutableState<Boolean>,
    status: MutableState<String>,
    navigation: TvSectionNavigation,
    rulesInitialSection: MutableIntState,
    overviewRestoreTarget: MutableState<String?>,
    language: String,
    sectionScrolls: List<ScrollState>,
    contentFocus: FocusRequester,
    contentHasFocus: MutableState<Boolean>,
    control: LocalControl,
    authority: ServiceAuthority,
    connection: AgentUi,
    overviewConnectionHint: String,
    connectionWizard: MutableState<Boolean>,
    viewerOpen: MutableState<Boolean>,
    advanced: MutableState<Boolean>,
    report: MutableState<JSONObject>,
    serviceEnabled: MutableState<Boolean>,
    viewingOptions: MutableState<LocalViewingOptions>,
    usage: MutableState<JSONObject>,
    rulePreview: MutableState<JSONObject?>,
    updateOfferFocus: FocusRequester,
    connectionHint: String,
    languageTargets: Map<String, FocusRequester>,
    returnToLanguage: MutableState<String?>,
    legalPrivacy: MutableState<Boolean?>,
    speechStatus: MutableState<JSONObject>,
    details: MutableState<Boolean>,
) {
    LaunchedEffect(activity.managementUnlocked) {
        StatusRefreshLoop(activity, control, authority, usage, viewingOptions, serviceEnabled, rulePreview, speechStatus).run()
    }
    ManagementShellContent(
        connectionLabel, section, activity, updateOpen, returnToUpdateOffer, status, navigation,
        rulesInitialSection, overviewRestoreTarget, language, sectionScrolls, contentFocus,
        contentHasFocus, control, authority, connection, overviewConnectionHint, connectionWizard,
        viewerOpen, advanced, report, serviceEnabled, viewingOptions, usage, rulePreview,
        updateOfferFocus, connectionHint, languageTargets, returnToLanguage, legalPrivacy,
        speechStatus, details,
    )()
}

internal object ManagementBack {
    /**
     * One back step of the management shell: closes the update panel first (asking for focus back
     * on the section entry when it was opened from the overview), then returns to the first
     * section, then locks management. The status line is cleared on every step.
     */
    fun backManagement(
        activity: MainActivity,
        updateOpen: MutableState<Boolean>,
        section: MutableIntState,
        returnToUpdateOffer: MutableState<Boolean>,
        status: MutableState<String>,
    ) {
        if (updateOpen.value) {
            returnToUpdateOffer.value = section.intValue == 0
            updateOpen.value = false
        } else if (section.intValue != 0) {
            section.intValue = 0
        } else {
            activity.lockManagement()
            activity.managementPinOpen = false
        }
        status.value = ""
    }
}
