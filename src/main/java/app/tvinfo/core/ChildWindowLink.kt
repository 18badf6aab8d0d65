package app.tvinfo.core

import kotlinx.serialization.Serializable

/** End minute of the child window; ADULT slots of the plan have to end before it. */
@Serializable
data class ChildWindowLink(val endMinute: Int)

fun NamedRulePlan.childWindowLinkProblem(): String? {
    val end = childWindowLink?.endMinute ?: return null
    if (end !in 1..1440) return "请检查时间"
    // ADULT slots must not wrap past midnight and must end before `end`.
    return if (slots.any { it.category == "ADULT" && (it.endMinute <= it.startMinute || it.endMinute >= end) })
        "请将孩子结束时间设在大人时段之后，或改用自定义时段" else null
}
