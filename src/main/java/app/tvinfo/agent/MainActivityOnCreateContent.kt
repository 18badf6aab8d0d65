/*
 * Builds the activity's Compose content as a chain of screen gates, each ending in an early
 * return: PIN recovery, a legal document, the viewer or home for a configured device, first-run
 * welcome and permissions, the parent PIN screen, connection setup, the rule plans section, and
 * finally the management shell. The activity-level flags recoverPin, managementPinOpen,
 * managementUnlocked and changePin, together with saveable local state, decide which gate wins.
 * Each screen's callbacks change those values, and the next composition then shows the following
 * screen. After every composition, a SideEffect copies the flags into the activity's security
 * surface and turns FLAG_SECURE on or off. The remaining state is created only once the management
 * shell is reached, and all of it is passed to TvBackContent.
 */
package app.tvinfo.agent

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.focus.FocusRequester
import app.tvinfo.core.ServerConnection
import app.tvinfo.core.serverConnection
import org.json.JSONObject

@Composable
fun MainActivity.onCreateContent() {
      val stateHolder = rememberSaveableStateHolder()
      // The viewer starts visible when the launching intent carries tvinfo_viewer set to true.
      // After that, rememberSaveable keeps later changes across recreation instead of reading the
      // intent again.
      val viewerOpen = rememberSaveable { mutableStateOf(intent.getBooleanExtra("tvinfo_viewer", false)) }
      val setupWelcomeSeen = rememberSaveable { mutableStateOf(false) }
      val connectionSetupOpen = rememberSaveable { mutableStateOf(false) }
      val language = TvLanguage.option
      val section = rememberSaveable { mutableIntStateOf(0) }
      val pinConfigured = PinSecurity(this@onCreateContent).configured()
      val permissionsSeen = rememberSaveable { mutableStateOf(false) }
      SideEffect {
        // This runs after each successful composition, so the security surface and the window flag
        // follow whichever gate below was chosen.
        securityPageVisible = recoverPin || managementPinOpen || managementUnlocked
        updateSecuritySurface()
        // While the viewer is shown, the window flags are left as they are.
        if (recoverPin || !viewerOpen.value) {
          // The flag is cleared only outside recovery and PIN change, when management is unlocked
          // or PIN entry is closed, and when either permissions are unseen or a PIN exists. For
          // example, on the unconfigured permissions screen the flag is cleared. Once
          // permissionsSeen becomes true with no PIN, the PIN setup screen is secured.
          if (
            !recoverPin &&
            (!permissionsSeen.value || pinConfigured) &&
            (managementUnlocked || !managementPinOpen) &&
            !changePin
          ) {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
          } else {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
          }
        }
      }
      // Recovery takes precedence over every other screen. The back key and the cancel callback
      // both leave it and return to the non-viewer flow.
      if (recoverPin) {
        BackHandler {
          recoverPin = false
          managementPinOpen = false
          viewerOpen.value = false
        }
        PINRecoveryScreen(
          this@onCreateContent,
          {
            recoverPin = false
            managementPinOpen = false
            viewerOpen.value = false
          },
          {
            recoverPin = false
            managementUnlocked = true
            managementPinOpen = false
            viewerOpen.value = false
            section.intValue = 0
            connectionSetupOpen.value = false
          },
          {
            recoverPin = false
            managementUnlocked = false
            managementPinOpen = true
            viewerOpen.value = false
            changePin = false
          }
        )
        return
      }
      // This uses plain remember, so an open document does not survive activity recreation. A
      // non-null value selects the variant passed to LegalDocumentPanel and hides all other
      // screens until the close callback sets it back to null.
      val policyDocument = remember { mutableStateOf<Boolean?>(null) }
      if (policyDocument.value != null) {
        LegalDocumentPanel(this@onCreateContent, policyDocument.value!!) { policyDocument.value = null }
        return
      }
      // For a configured device, the viewer or home is shown whenever the viewer flag is set, or
      // when no management screen is requested. Otherwise control falls through to the PIN screen.
      if (pinConfigured && (viewerOpen.value || (!managementUnlocked && !managementPinOpen && !changePin))) {
        if (viewerOpen.value) {
          ViewerPanelScreen(
            this@onCreateContent,
            {
              viewerOpen.value = false
              managementPinOpen = true
            },
            { policyDocument.value = it },
            { viewerOpen.value = false }
          )
        } else {
          // The "home" key lets the state holder keep home's saveable state while other gates
          // temporarily replace it.
          stateHolder.SaveableStateProvider("home") {
            this@onCreateContent.OnCreateHome(viewerOpen, connectionSetupOpen)
          }
        }
        return
      }
      // This gate and the next apply only while no PIN is configured: the welcome comes first,
      // then permissions. The welcome's second callback finishes the activity.
      if (!pinConfigured && !setupWelcomeSeen.value) {
        TVSetupWelcome(
          { setupWelcomeSeen.value = true },
          { finish() }
        )
        return
      }

      if (!pinConfigured && !permissionsSeen.value) {
        TVFirstRunPermissions(
          this@onCreateContent,
          resumeRevision,
          { permissionsSeen.value = true },
          { policyDocument.value = it }
        )
        return
      }

      // This is reached either to unlock, or with changePin set even when already unlocked. Keying
      // on changePin and language discards the screen's internal state whenever either one
      // changes.
      if (!managementUnlocked || changePin) {
        key(changePin, language) {
          ParentPinScreen(
            this@onCreateContent,
            changePin,
            onBack = {
              if (!pinConfigured) {
                // Cancelling during first-run setup returns to the permissions screen rather than
                // just closing PIN entry.
                permissionsSeen.value = false
              } else {
              managementPinOpen = false
              changePin = false
              }
            },
            onVerified = {
              if (!pinConfigured) {
                // After the first PIN is created, the flow goes straight into connection setup,
                // with section 1 preselected for when setup closes.
                section.intValue = 1
                connectionSetupOpen.value = true
              }
              managementUnlocked = true
              managementPinOpen = false
              changePin = false
            }
          )
        }
        return
      }
      if (connectionSetupOpen.value) {
        TVConnectionSetup(
          this@onCreateContent,
          {
            connectionSetupOpen.value = false
            lockManagement()
          },
          {
            connectionSetupOpen.value = false
            section.intValue = 1
          }
        )
        return
      }
      val updateOpen = remember { mutableStateOf(false) }
      val statusMessage = remember { mutableStateOf("") }
      val diagnosticDetails = remember { mutableStateOf(false) }
      // The probe is keyed on resumeRevision, so it is collected again every time that value
      // changes.
      val androidProbe = remember(resumeRevision) {
        mutableStateOf(AndroidProbe(this@onCreateContent).collect())
      }
      val usage = remember { mutableStateOf(LocalControl.get(this@onCreateContent).status()) }
      val localControl = remember { LocalControl.get(this@onCreateContent) }
      val authority = remember { ServiceAuthority.get(this@onCreateContent) }
      val viewingOptions = remember { mutableStateOf(localControl.viewingOptions) }
      val serviceEnabled = remember { mutableStateOf(authority.localAllowed()) }
      val rulePreview = remember { mutableStateOf<JSONObject?>(null) }
      val overviewRestoreTarget = rememberSaveable { mutableStateOf<String?>(null) }
      val rulesInitialSection = rememberSaveable { mutableIntStateOf(0) }
      // Sections are indexed 0 to 4, which matches the five focus requesters created below.
      val sectionScrolls = List(5) { rememberScrollState() }
      val contentHasFocus = remember { mutableStateOf(false) }
      val speechState = remember { mutableStateOf(AgentRuntime.speechStatus()) }
      val runtimeStatus = AgentRuntime.ui
      // elapsedRealtime is read at composition time, so the derived state is only as current as
      // the latest recomposition.
      val overviewConnection = serverConnection(
        runtimeStatus.active,
        runtimeStatus.paired,
        runtimeStatus.needsReconnect,
        runtimeStatus.serverReachable,
        runtimeStatus.lastServerContactElapsedMs,
        SystemClock.elapsedRealtime(),
        runtimeStatus.offlineAfterSeconds
      )
      // Both when expressions cover every ServerConnection value, so a new state needs both a
      // status text and a hint text here.
      val connectionLabel = tvText(when (overviewConnection) {
        ServerConnection.CONNECTED -> "已连接服务"
        ServerConnection.CONNECTING -> "正在连接服务"
        ServerConnection.UNREACHABLE -> "暂时无法连接服务"
        ServerConnection.PAUSED -> "连接已暂停"
        ServerConnection.RECONNECT -> "需要重新连接家庭"
        ServerConnection.UNPAIRED -> "尚未配对"
      })
      val connectionHint = tvText(when (overviewConnection) {
        ServerConnection.CONNECTED -> "可接收手机提醒；屏幕是否亮起请在手机上单独查看。"
        ServerConnection.CONNECTING -> "正在建立连接，请稍候。"
        ServerConnection.UNREACHABLE -> "请检查网络，应用会自动重试。"
        ServerConnection.PAUSED -> "恢复连接后可继续接收手机提醒，本机观看约定仍然有效。"
        ServerConnection.RECONNECT -> "请重新配对家庭，本机密码、用量和观看约定仍然保留。"
        ServerConnection.UNPAIRED -> "配对后即可接收手机提醒。"
      })
      val overviewConnectionHint = tvOverviewConnectionHint(overviewConnection)
      val sectionEntryFocus = remember { List(5) { FocusRequester() } }
      val contentFocus = remember { FocusRequester() }
      val updateOfferFocus = remember { FocusRequester() }
      val returnToUpdateOffer = remember { mutableStateOf(false) }
      // When the update panel opens, focus moves to the update offer. When it closes from
      // section 0, backManagement sets returnToUpdateOffer. This effect then focuses the first
      // section entry and clears the flag, so that move happens once.
      LaunchedEffect(updateOpen.value, returnToUpdateOffer.value) {
        if (updateOpen.value) {
          updateOfferFocus.requestFocus()
        } else if (returnToUpdateOffer.value) {
          sectionEntryFocus[0].requestFocus()
          returnToUpdateOffer.value = false
        }
      }
      val sectionNavigation = remember {
        TvSectionNavigation(
          sectionEntryFocus,
          contentFocus
        )
      }
      val advancedDiagnostics = rememberSaveable { mutableStateOf(false) }
      // Local control status, viewer options, stream permission and speech status are reloaded
      // whenever the unlocked flag changes.
      LaunchedEffect(managementUnlocked) {
        usage.value = localControl.status()
        viewingOptions.value = localControl.viewingOptions
        serviceEnabled.value = authority.localAllowed()
        speechState.value = AgentRuntime.speechStatus()
      }
      // Section 2 replaces the whole management shell with the rule plans screen. Its back action
      // returns to section 0.
      if (section.intValue == 2) {
        RulePlansScreen(
          this@onCreateContent,
          rulesInitialSection.intValue
        ) {
          section.intValue = 0
        }
        return
      }
      val languageFocusRequesters = remember {
        TvLanguage.options.keys.associateWith { FocusRequester() }
      }
      val returnToLanguage = remember { mutableStateOf<String?>(null) }
      // Any change of section or language clears the pending title focus code.
      LaunchedEffect(section.intValue, language) {
        returnToLanguage.value = null
      }
      // Closes the update panel first, then returns to the first section, then locks management.
      fun backManagement() {
        if (updateOpen.value) {
          // This is set only when the panel closes from section 0, which lets the effect above
          // restore focus there.
          returnToUpdateOffer.value = section.intValue == 0
          updateOpen.value = false
        } else if (section.intValue != 0) {
          section.intValue = 0
        } else {
          lockManagement()
          managementPinOpen = false
        }
        // The message is cleared on every back step, whichever branch ran. For example, from
        // section 3 one back press goes to section 0 and a second press locks management.
        statusMessage.value = ""
      }
      BackHandler {
        // While the section content has focus and the update panel is closed, back only returns
        // focus to the current section's navigation target instead of leaving.
        if (!updateOpen.value && contentHasFocus.value) {
          sectionNavigation.target(section.intValue).tryTvFocus()
        } else {
          backManagement()
        }
      }
      // Every argument is positional, so this order must match TvBackContent's parameter list
      // exactly.
      TvBackScope { TvBackContent(connectionLabel, section, this@onCreateContent, updateOpen, returnToUpdateOffer, statusMessage, sectionNavigation, rulesInitialSection, overviewRestoreTarget, language, sectionScrolls, contentFocus, contentHasFocus, localControl, authority, runtimeStatus, overviewConnectionHint, connectionSetupOpen, viewerOpen, advancedDiagnostics, androidProbe, serviceEnabled, viewingOptions, usage, rulePreview, updateOfferFocus, connectionHint, languageFocusRequesters, returnToLanguage, policyDocument, speechState, diagnosticDetails) }
}
