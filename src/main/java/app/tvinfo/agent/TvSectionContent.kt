/*
 * Renders the body of a TV settings screen inside a Compose column, choosing what to draw from
 * state owned by the caller. The class keeps no state of its own: every MutableState and
 * MutableIntState it holds is shared, so a callback that writes one of them makes this same block
 * recompose with the new choice. A non-blank status message is always drawn first. After it comes
 * either the update panel, while updateOpen is true, or the content for the current section index
 * 0 to 4. Callbacks are wrapped in remember so their identity stays stable across recompositions.
 */
package app.tvinfo.agent

import android.os.Build
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.tv.material3.Text
import org.json.JSONObject

/**
 * Each constructor parameter is a reference to caller-held state or services. A write here, such
 * as section.intValue = 2, is seen by every other holder of the same state object.
 */
internal class TvSectionContent(
  private val activity: MainActivity,
  private val section: MutableIntState,
  private val control: LocalControl,
  private val authority: ServiceAuthority,
  private val connection: AgentUi,
  private val navigation: TvSectionNavigation,
  private val connectionLabel: String,
  private val overviewConnectionHint: String,
  private val connectionWizard: MutableState<Boolean>,
  private val viewerOpen: MutableState<Boolean>,
  private val overviewRestoreTarget: MutableState<String?>,
  private val rulesInitialSection: MutableIntState,
  private val advanced: MutableState<Boolean>,
  private val report: MutableState<JSONObject>,
  private val status: MutableState<String>,
  private val updateOpen: MutableState<Boolean>,
  private val returnToUpdateOffer: MutableState<Boolean>,
  private val serviceEnabled: MutableState<Boolean>,
  private val viewingOptions: MutableState<LocalViewingOptions>,
  private val usage: MutableState<JSONObject>,
  private val rulePreview: MutableState<JSONObject?>,
  private val updateOfferFocus: FocusRequester,
  private val connectionHint: String,
  private val languageTargets: Map<String, FocusRequester>,
  private val language: String,
  private val returnToLanguage: MutableState<String?>,
  private val legalPrivacy: MutableState<Boolean?>,
  private val speechStatus: MutableState<JSONObject>,
  private val details: MutableState<Boolean>,
) {
  @Composable
  operator fun ColumnScope.invoke() {
    // An empty or blank status hides this line. onViewingChanged sets status to "" when an
    // operation succeeds, so success leaves no message.
    if (status.value.isNotBlank()) {
      Text(
        text = status.value,
        color = TvColors.accent,
        fontSize = TvType.body,
        lineHeight = TvType.bodyLine)
    }

    // While updateOpen is true, the update panel replaces every section. section itself is not
    // touched here, so its index is unchanged when updateOpen turns false again.
    if (updateOpen.value) {

      // The FocusRequester is remembered so the same instance stays attached to the back button
      // below. The panel's restoreTarget lambda moves focus onto that button.
      val restoreTarget = remember { FocusRequester() }
      TVUpdatePanel(

          activity = activity,
          focusOnReady = true,
          restoreTarget = remember { { restoreTarget.tryTvFocus() } },
      )
      // Going back is delegated to backManagement, which receives the same shared state objects it
      // may need to reset.
      ProbeButton(
          label = tvText("返回设置"),
          modifier = Modifier.focusRequester(restoreTarget),
          onClick =
              remember(
                  section,
                  activity,
              ) {
                { ManagementBack.backManagement(activity, updateOpen, section, returnToUpdateOffer, status) }
              },
      )
    } else {
      when (section.intValue) {
        0 -> {
          // The viewing-options panel appears only when the service is enabled and at least one
          // option applies. For example, enabled with canUnlockToday, canRestore and
          // offlineProtection all false shows nothing.
          if (serviceEnabled.value &&
              (viewingOptions.value.canUnlockToday ||
                  viewingOptions.value.canRestore ||
                  viewingOptions.value.offlineProtection)) {
            // The remember keys are control and authority because onViewingChanged reads both of
            // them.
            val onViewingChange =
                remember(control, authority) { { done: Boolean -> onViewingChanged(done) } }
            ProbePanel(
                content = { ViewingOptionsPanel(control, onViewingChange, viewingOptions) })
          }
          // These values are read once per composition and passed by position. Their order must
          // match TvOverviewContent's parameter list exactly.
          val overviewUsage = usage.value
          val viewerCategory = control.defaultViewerCategory()
          val enabled = serviceEnabled.value
          val paired = connection.paired
          val television = connection.television
          val overviewFocus = navigation.target(section.intValue)
          val preview = rulePreview.value
          val restoreTarget = overviewRestoreTarget.value
          val withoutOfflineProtection = !viewingOptions.value.offlineProtection
          val onLock =
              remember(activity) {
                {
                  // lockManagement runs before finish, so the lock is applied before the activity
                  // closes.
                  activity.lockManagement()
                  activity.finish()
                }
              }
          val onConnect = remember(connectionWizard) { { connectionWizard.value = true } }
          val onViewer = remember(viewerOpen) { { viewerOpen.value = true } }
          // onPlan and onChild differ only in the restore marker and the rules sub-section, 0 or
          // 1, and both switch to section 2. The marker is handed back as restoreTarget, and
          // onRestored clears it to null.
          val onPlan =
              remember(overviewRestoreTarget, rulesInitialSection, section) {
                {
                  overviewRestoreTarget.value = "plan"
                  rulesInitialSection.intValue = 0
                  section.intValue = 2
                }
              }
          val onPermissions = remember(section) { { section.intValue = 3 } }
          // Unlike the callbacks, updateOffer is not remembered and is rebuilt on every
          // composition.
          val updateOffer: @Composable () -> Unit = { UpdateOfferPanel(activity, updateOfferFocus, updateOpen) }
          val onChild =
              remember(overviewRestoreTarget, rulesInitialSection, section) {
                {
                  overviewRestoreTarget.value = "child"
                  rulesInitialSection.intValue = 1
                  section.intValue = 2
                }
              }
          val onRestored = remember(overviewRestoreTarget) { { overviewRestoreTarget.value = null } }
          TvOverviewContent(
              overviewUsage,
              viewerCategory,
              enabled,
              paired,
              television,
              connectionLabel,
              overviewConnectionHint,
              onLock,
              onConnect,
              onViewer,
              onPlan,
              onPermissions,
              overviewFocus,
              updateOffer,
              preview,
              onChild,
              restoreTarget,
              onRestored,
              withoutOfflineProtection,
          )
        }

        // Section 1 shows the pairing controls, followed by a fixed note in muted colour.
        1 -> {
          TvSectionHeading(
              tvText("把手机与电视连接起来"),
              tvText("手机添加电视，电视核对家庭后确认连接。"),
          )
          ProbePanel(
              content = { with(ConnectionProbePanel(connection, connectionLabel, connectionHint, activity, status)) { invoke() } })
          Text(
              tvText("暂停云连接不会关闭本机观看约定。"),
              color = TvColors.muted,
              fontSize = TvType.body)
        }

        // Section 2 draws nothing in this block.
        2 -> {}

        3 -> {
          // onStatus is remembered with no keys. It still writes the current message because
          // status is a fixed constructor reference.
          TVPermissionCenter(

              context = activity,
              resumeRevision = activity.resumeRevision,
              onStatus = remember { { message: String -> status.value = message } },
          )
        }

        4 -> {
          TvSectionHeading(
              tvText("设置与诊断"),
              tvText("应用更新、语言、安全与连接状态。"),
          )
          // Here the update panel is shown without focusOnReady or restoreTarget, unlike the
          // full-screen case above.
          TVUpdatePanel(activity)
          ProbePanel(
              content =
                  { LanguagePickerPanel(languageTargets, language, activity, returnToLanguage)(this) })
          ProbePanel(
              content = { AdminSecurityPanel(activity, control, serviceEnabled, status)(this) })
          ProbePanel(
              content = { LegalPrivacyPanel(legalPrivacy)(this) })
          ProbePanel(content = settingsInfoContent)
          ProbeButton(
              label = tvText(if (advanced.value) "收起高级诊断" else "高级诊断"),
              onClick = remember(advanced) { { advanced.value = !advanced.value } },
          )
          // The advanced block adds connection and speech panels plus the device make, model and
          // Android release read from Build.
          if (advanced.value) {
            ProbePanel(content = { HeartbeatPanel(connection)(this) })
            ProbePanel(content = { SpeechPanel(activity, speechStatus, status) })
            Text(
                "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}",
                color = TvColors.muted,
                fontSize = TvType.body)
            ProbeButton(
                label = tvText(if (details.value) "收起诊断记录" else "查看诊断记录"),
                onClick = remember { { details.value = !details.value } },
            )
            // The detailed record is nested under advanced, so it is visible only while both
            // toggles are on.
            if (details.value) {
              ProbeButton(
                  label = tvText("刷新设备状态"),
                  onClick =
                      remember(report, activity) {
                        {
                          // The probe runs inside the click handler. Its result replaces report,
                          // which ReportPanel below reads, and speech state is then refreshed.
                          val fresh = AndroidProbe(activity).collect()
                          report.value = fresh
                          AgentRuntime.refreshSpeech()
                          status.value = tvText("设备状态已刷新。权限不代表实机覆盖已经通过。")
                        }
                      },
              )
              ProbeButton(
                  label = tvText("普通提示 · 3 秒"),
                  onClick =
                      remember(
                          activity,
                      ) {
                        {
                          // The overlay reports its outcome as a string that becomes the status
                          // line.
                          activity.overlay.show(
                              text = tvText("起来伸个懒腰，喝一点水吧。"),
                              report = { status.value = it },
                          )
                        }
                      },
              )
              ProbeButton(
                  label = tvText("声音与音频焦点"),
                  onClick =
                      remember(activity) {
                        {
                          // The returned text from the audio test is shown directly as the status
                          // message.
                          status.value = testForegroundAudio(activity)
                        }
                      },
              )
              ProbePanel(
                  content =
                      { ReportPanel(report) })
            }
          }
        }
      }
    }
  }

  /**
   * This television as the settings know it: app version, its name in the family and the family
   * it is connected to.
   */
  private val settingsInfoContent: @Composable ColumnScope.() -> Unit = {
    Text(tvText("本机信息"), fontSize = TvType.section, fontWeight = FontWeight.SemiBold)
    CapabilityLine(
        tvText("应用版本"),
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty())
    CapabilityLine(tvText("电视名称"), connection.television.ifBlank { tvText("未命名") })
    CapabilityLine(tvText("家庭"), connection.family.ifBlank { tvText("尚未配对") })
  }

  /**
   * Re-reads the viewing options and local permission after a change, so the panel condition at
   * the top reflects the new state. When done is false, the status shows a retry message instead
   * of clearing.
   */
  private fun onViewingChanged(done: Boolean) {
    viewingOptions.value = control.viewingOptions
    serviceEnabled.value = authority.localAllowed()
    status.value = if (done) "" else tvText("操作未完成，请检查会员状态并重新验证密码。")
  }

}
