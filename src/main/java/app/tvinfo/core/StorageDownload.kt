/*
 * These functions check download URLs, set response-size limits and classify media failures. Each
 * URL check parses with URI inside runCatching, so a parse error yields false rather than an
 * exception.
 */
package app.tvinfo.core

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException

fun trustedMediaDownload(address: String): Boolean = runCatching {
    val uri = URI(address)
    // 只接受 bcebos 主机上带查询参数的 HTTPS 地址。
    uri.scheme == "https" && uri.host?.endsWith(".bj.bcebos.com") == true &&
        uri.userInfo == null && uri.fragment == null && uri.port in listOf(-1, 443) &&
        !uri.rawQuery.isNullOrEmpty()
}.getOrDefault(false)

/** 只信任发行主机的 HTTPS 地址。 */
fun trustedAPKRedirect(address: String): Boolean = runCatching {
    val uri = URI(address)
    uri.scheme == "https" && uri.host == "download.tvinfo.example" && uri.userInfo == null &&
        uri.fragment == null && uri.port in listOf(-1, 443)
}.getOrDefault(false)

/** 素材下载请求使用较大的响应上限；check=1 的检查请求与其他请求一样使用较小上限。 */
fun agentResponseLimit(method: String, path: String): Int {
    val uri = URI(path)
    return if (method == "GET" &&
        Regex("/v1/device/commands/[^/]+/media")
            .matches(uri.path)
    ) {
        // Query parameters are compared as exact raw strings, so check=1&x matches but check=01 or
        // an encoded form does not.
        if ((uri.rawQuery ?: "").split('&').contains("check=1")) 512 * 1024 else 1_414_488
    } else 512 * 1024
}

/** 沿原因链最多查找 8 层，把网络类异常归为 MEDIA_NETWORK_UNAVAILABLE。 */
fun mediaPreparationFailure(error: Throwable): String {
    var current: Throwable? = error
    // The loop tests the error and up to seven causes. After the chain ends, current stays null,
    // no network type matches, and the result is MEDIA_UNAVAILABLE.
    repeat(8) {
        when (current) {
            is UnknownHostException, is ConnectException,
            is SocketTimeoutException, is NoRouteToHostException -> return "MEDIA_NETWORK_UNAVAILABLE"
            else -> current = current?.cause
        }
    }
    return "MEDIA_UNAVAILABLE"
}
