/*
 * Suspends and returns the rule preview JSON supplied by the LocalControl.
 */
package app.tvinfo.agent

import org.json.JSONObject

suspend fun watchingHomeRulePreview(control: LocalControl): JSONObject = control.rulePreview()
