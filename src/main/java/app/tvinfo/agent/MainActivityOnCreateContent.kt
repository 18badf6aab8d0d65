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
      val liveHomeVisible = rememberSaveable { mutableStateOf(intent.getBooleanExtra("tvinfo_viewer", false)) }
      val setupWelcomeSeen = rememberSaveable { mutableStateOf(false) }
      val connectionSetupOpen = rememberSaveable { mutableStateOf(false) }
      val language = TvLanguage.option
      val section = rememberSaveable { mutableIntStateOf(0) }
      // paired reuses this same value, so every "!paired" branch below means PinSecurity reports
      // no configured PIN yet.
      val protectionLocked = PinSecurity(this@onCreateContent).configured()
      val paired = protectionLocked
      val permissionsSeen = rememberSaveable { mutableStateOf(false) }
      SideEffect {
        // This runs after each successful composition, so the security surface and the window flag
        // follow whichever gate below was chosen.
        securityPageVisible = recoverPin || managementPinOpen || managementUnlocked
        updateSecuritySurface()
        // While the viewer is shown, the window flags are left as they are.
        if (recoverPin || !liveHomeVisible.value) {
          // The flag is cleared only outside recovery and PIN change, when management is unlocked
          // or PIN entry is closed, and when either permissions are unseen or a PIN exists. For
          // example, on the unconfigured permissions screen the flag is cleared. Once
          // permissionsSeen becomes true with no PIN, the PIN setup screen is secured.
          if (
            !recoverPin &&
            (!permissionsSeen.value || protectionLocked) &&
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
          liveHomeVisible.value = false
        }
        PINRecoveryScreen(
          this@onCreateContent,
          {
            recoverPin = false
            managementPinOpen = false
            liveHomeVisible.value = false
          },
          {
            recoverPin = false
            managementUnlocked = true
            managementPinOpen = false
            liveHomeVisible.value = false
            section.intValue = 0
            connectionSetupOpen.value = false
          },
          {
            recoverPin = false
            managementUnlocked = false
            managementPinOpen = true
            liveHomeVisible.value = false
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
      if (paired && (liveHomeVisible.value || (!managementUnlocked && !managementPinOpen && !changePin))) {
        if (liveHomeVisible.value) {
          ViewerPanelScreen(
            this@onCreateContent,
            {
              liveHomeVisible.value = false
              managementPinOpen = true
            },
            { policyDocument.value = it },
            { liveHomeVisible.value = false }
          )
        } else {
          // The "home" key lets the state holder keep home's saveable state while other gates
          // temporarily replace it.
          stateHolder.SaveableStateProvider("home") {
            this@onCreateContent.OnCreateHome(liveHomeVisible, connectionSetupOpen)
          }
        }
        return
      }
      // This gate and the next apply only while no PIN is configured: the welcome comes first,
      // then permissions. The welcome's second callback finishes the activity.
      if (!paired && !setupWelcomeSeen.value) {
        TVSetupWelcome(
          { setupWelcomeSeen.value = true },
          { finish() }
        )
        return
      }

      if (!paired && !permissionsSeen.value) {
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
              if (!paired) {
                // Cancelling during first-run setup returns to the permissions screen rather than
                // just closing PIN entry.
                permissionsSeen.value = false
              } else {
              managementPinOpen = false
              changePin = false
              }
            },
            onVerified = {
              if (!paired) {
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
      val tvReconnect = remember { mutableStateOf(false) }
      val startupMessage = remember { mutableStateOf("") }
      val refreshViewer = remember { mutableStateOf(false) }
      // The probe is keyed on resumeRevision, so it is collected again every time that value
      // changes.
      val androidProbe = remember(resumeRevision) {
        mutableStateOf(AndroidProbe(this@onCreateContent).collect())
      }
      val localControlStatus = remember { mutableStateOf(LocalControl.get(this@onCreateContent).status()) }
      val localControl = remember { LocalControl.get(this@onCreateContent) }
      val authority = remember { ServiceAuthority.get(this@onCreateContent) }
      val activeViewerOptions = remember { mutableStateOf(localControl.viewingOptions) }
      val screenStreamAllowed = remember { mutableStateOf(authority.localAllowed()) }
      val tvGiftPreview = remember { mutableStateOf<JSONObject?>(null) }
      val lockPurpose = rememberSaveable { mutableStateOf<String?>(null) }
      val rulesInitialSection = rememberSaveable { mutableIntStateOf(0) }
      // Sections are indexed 0 to 4, which matches the five focus requesters created below.
      val sectionScrolls = List(5) { rememberScrollState() }
      val emergencyVisible = remember { mutableStateOf(false) }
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
      val serviceStatus = tvText(when (overviewConnection) {
        ServerConnection.CONNECTED -> "已连接服务"
        ServerConnection.CONNECTING -> "正在连接服务"
        ServerConnection.UNREACHABLE -> "暂时无法连接服务"
        ServerConnection.PAUSED -> "连接已暂停"
        ServerConnection.RECONNECT -> "需要重新连接家庭"
        ServerConnection.UNPAIRED -> "尚未配对"
      })
      val serviceHint = tvText(when (overviewConnection) {
        ServerConnection.CONNECTED -> "可接收手机提醒；屏幕是否亮起请在手机上单独查看。"
        ServerConnection.CONNECTING -> "正在建立连接，请稍候。"
        ServerConnection.UNREACHABLE -> "请检查网络，应用会自动重试。"
        ServerConnection.PAUSED -> "恢复连接后可继续接收手机提醒，本机观看约定仍然有效。"
        ServerConnection.RECONNECT -> "请重新配对家庭，本机密码、用量和观看约定仍然保留。"
        ServerConnection.UNPAIRED -> "配对后即可接收手机提醒。"
      })
      val actionCentralMessage = tvOverviewConnectionHint(overviewConnection)
      val sectionEntryFocus = remember { List(5) { FocusRequester() } }
      val languageMenuActivator = remember { FocusRequester() }
      val openLanguageMenu = remember { FocusRequester() }
      val focusLanguageActivator = remember { mutableStateOf(false) }
      // When the reconnect overlay opens, focus moves to the language menu. When it closes from
      // section 0, backManagement sets focusLanguageActivator. This effect then focuses the first
      // section entry and clears the flag, so that move happens once.
      LaunchedEffect(tvReconnect.value, focusLanguageActivator.value) {
        if (tvReconnect.value) {
          openLanguageMenu.requestFocus()
        } else if (focusLanguageActivator.value) {
          sectionEntryFocus[0].requestFocus()
          focusLanguageActivator.value = false
        }
      }
      val sectionNavigation = remember {
        TvSectionNavigation(
          sectionEntryFocus,
          languageMenuActivator
        )
      }
      val screenCaptureStarting = rememberSaveable { mutableStateOf(false) }
      // Local control status, viewer options, stream permission and speech status are reloaded
      // whenever the unlocked flag changes.
      LaunchedEffect(managementUnlocked) {
        localControlStatus.value = localControl.status()
        activeViewerOptions.value = localControl.viewingOptions
        screenStreamAllowed.value = authority.localAllowed()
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
      val sectionTitleFocusCode = remember { mutableStateOf<String?>(null) }
      val currentSectionForLanguageFocus = section.intValue
      // Any change of section or language clears the pending title focus code.
      LaunchedEffect(currentSectionForLanguageFocus, language) {
        sectionTitleFocusCode.value = null
      }
      // Closes the open overlay first, then returns to the first section, then locks management.
      fun backManagement() {
        if (tvReconnect.value) {
          // This is set only when the overlay closes from section 0, which lets the effect above
          // restore focus there.
          focusLanguageActivator.value = section.intValue == 0
          tvReconnect.value = false
        } else if (section.intValue != 0) {
          section.intValue = 0
        } else {
          lockManagement()
          managementPinOpen = false
        }
        // The message is cleared on every back step, whichever branch ran. For example, from
        // section 3 one back press goes to section 0 and a second press locks management.
        startupMessage.value = ""
      }
      BackHandler {
        // While the emergency area is visible and no overlay is open, back only returns focus to
        // the current section's navigation target instead of leaving.
        if (!tvReconnect.value && emergencyVisible.value) {
          sectionNavigation.target(section.intValue).tryTvFocus()
        } else {
          backManagement()
        }
      }
      // Every argument is positional, so this order must match TvBackContent's parameter list
      // exactly.
      TvBackScope { TvBackContent(serviceStatus, section, this@onCreateContent, tvReconnect, focusLanguageActivator, startupMessage, sectionNavigation, rulesInitialSection, lockPurpose, language, sectionScrolls, languageMenuActivator, emergencyVisible, localControl, authority, runtimeStatus, actionCentralMessage, connectionSetupOpen, liveHomeVisible, screenCaptureStarting, androidProbe, screenStreamAllowed, activeViewerOptions, localControlStatus, tvGiftPreview, openLanguageMenu, serviceHint, languageFocusRequesters, sectionTitleFocusCode, policyDocument, speechState, refreshViewer) }
}
