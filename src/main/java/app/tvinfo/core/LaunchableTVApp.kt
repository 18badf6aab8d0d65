/*
 * Holds one app that can be launched, as its package name and display label.
 */
package app.tvinfo.core

data class LaunchableTVApp(val appPackage: String, val label: String)
