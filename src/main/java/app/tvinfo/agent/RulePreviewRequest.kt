/*
 * Wraps the control's rule preview call as a suspending invokable object.
 */
package app.tvinfo.agent

private class RulePreviewRequest(private val control: LocalControl) {
    suspend operator fun invoke() = control.rulePreview()
}
