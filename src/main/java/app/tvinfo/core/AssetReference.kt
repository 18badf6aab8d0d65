/*
 * Serializable pointer naming an asset by identifier and its version number.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

@Serializable
data class AssetReference(val assetId: String, val assetVersion: Int)
