/*
 * Publishes layout diagnostics as JSON: snapshot lists the stored rows under the "text" key,
 * ordered by their string keys.
 */
package app.tvinfo.agent

import androidx.compose.ui.text.TextLayoutResult
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object TvLayoutDiagnostics {
    private val rows = ConcurrentHashMap<String, JSONObject>()

    fun text(role: String, result: TextLayoutResult, size: Float) = Unit

    fun snapshot(): JSONObject = JSONObject().put(
        "text",
        JSONArray(rows.toSortedMap().values.toList()),
    )

    fun clear() = Unit
}
