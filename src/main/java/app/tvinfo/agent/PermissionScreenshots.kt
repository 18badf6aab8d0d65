package app.tvinfo.agent

// Unknown languages fall back to the English screenshots.
fun permissionScreenshots(language: String): Map<String, Int> = when (language) {
    "zh-Hans" -> mapOf(
        "overlay" to R.drawable.permission_overlay_zh_hans,
        "usage" to R.drawable.permission_usage_zh_hans,
        "player" to R.drawable.permission_player_zh_hans,
        "notifications" to R.drawable.permission_notifications_zh_hans,
        "install" to R.drawable.permission_install_zh_hans,
        "background" to R.drawable.permission_background_zh_hans
    )
    "zh-Hant" -> mapOf(
        "overlay" to R.drawable.permission_overlay_zh_hant,
        "usage" to R.drawable.permission_usage_zh_hant,
        "player" to R.drawable.permission_player_zh_hant,
        "notifications" to R.drawable.permission_notifications_zh_hant,
        "install" to R.drawable.permission_install_zh_hant,
        "background" to R.drawable.permission_background_zh_hant
    )
    "ko" -> mapOf(
        "overlay" to R.drawable.permission_overlay_ko,
        "usage" to R.drawable.permission_usage_ko,
        "player" to R.drawable.permission_player_ko,
        "notifications" to R.drawable.permission_notifications_ko,
        "install" to R.drawable.permission_install_ko,
        "background" to R.drawable.permission_background_ko
    )
    "ja" -> mapOf(
        "overlay" to R.drawable.permission_overlay_ja,
        "usage" to R.drawable.permission_usage_ja,
        "player" to R.drawable.permission_player_ja,
        "notifications" to R.drawable.permission_notifications_ja,
        "install" to R.drawable.permission_install_ja,
        "background" to R.drawable.permission_background_ja
    )
    "en" -> mapOf(
        "overlay" to R.drawable.permission_overlay_en,
        "usage" to R.drawable.permission_usage_en,
        "player" to R.drawable.permission_player_en,
        "notifications" to R.drawable.permission_notifications_en,
        "install" to R.drawable.permission_install_en,
        "background" to R.drawable.permission_background_en
    )
    else -> permissionScreenshots("en")
}
