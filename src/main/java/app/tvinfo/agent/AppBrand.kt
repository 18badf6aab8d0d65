/*
 * Compile-time constants for the operator name, support email and website.
 */
package app.tvinfo.agent

object AppBrand {
    const val OPERATOR_NAME = "示例运营团队"

    const val SUPPORT_EMAIL = "support@tvbrand.example"

    const val WEBSITE = "https://tvbrand.example"
}
