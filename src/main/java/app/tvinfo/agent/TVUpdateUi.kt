package app.tvinfo.agent

import app.tvinfo.core.TVUpdateCandidate

/**
 * The defaults describe the idle state, and the read-only fields mean updates go through copy().
 */
data class TVUpdateUi(
    val phase: String = "IDLE",
    val candidate: TVUpdateCandidate? = null,
    val progress: Int = 0,
    val error: String = "",
    val slowCheck: Boolean = false,
)

/**
 * The untranslated message for a FAILED phase's error code; callers pass it through tvText.
 * Codes with no message of their own get the general download failure.
 */
internal fun updateError(code: String): String = when (code) {
    "UPDATE_CHECK_TIMEOUT" -> "检查更新超时，请稍后重试。"
    "UPDATE_CHECK_UNAVAILABLE" -> "更新服务暂不可用，请稍后重试。"
    "UPDATE_CHECK_FAILED" -> "检查更新失败，请检查网络后重试。"
    "UPDATE_WITHDRAWN" -> "此更新已撤回，无需安装。"
    "APK_HASH_MISMATCH", "APK_SIZE_MISMATCH" -> "安装包校验失败，已删除，请重新下载。"
    "APK_SIGNATURE_MISMATCH", "APK_PACKAGE_MISMATCH" -> "安装包不是本应用的正式版本，已停止安装。"
    "UPDATE_STORAGE_FAILED" -> "存储空间不足或不可写，无法保存安装包。"
    "UPDATE_INVALID" -> "更新信息无效，已停止下载。"
    "INSTALL_PERMISSION_UNAVAILABLE" -> "无法打开安装权限设置，请在系统设置中允许本应用安装更新。"
    "INSTALLER_UNAVAILABLE" -> "无法打开系统安装界面。"
    else -> "下载更新失败，请检查网络后重试。"
}
