/*
 * Mutable state of one TVUpdates check run: its worker task, result, and manual-display
 * bookkeeping.
 */
package app.tvinfo.agent

import java.util.concurrent.Future

internal class TVUpdateCheck(val automatic: Boolean) {
    var previous: TVUpdateUi? = null
    var task: Future<*>? = null
    var result: TVUpdateUi? = null
    var manualStarted: Long? = null
}
