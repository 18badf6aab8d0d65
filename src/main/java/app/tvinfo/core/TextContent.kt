/*
 * Models one content item of a given kind (text, single image or audio asset, or a composite of
 * optional image and audio); mediaParts, hasAudio and message each branch on that kind.
 */
package app.tvinfo.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Fields marked NEVER are left out of the encoded form while they equal their defaults; kind has
 * no default, so it must be present when decoding.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class TextContent(
    val kind: String,
    val text: String = "",
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val assetId: String = "",
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val assetVersion: Int = 0,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val fallbackText: String = "",
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val readAloud: Boolean = false,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val speechLocale: String = "",
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val image: AssetReference? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val audio: AssetReference? = null
) {
    /**
     * Single-asset kinds build their reference from assetId and assetVersion and ignore image and
     * audio, so kind AUDIO with assetId "a" and version 2 gives one pair, AUDIO with reference
     * ("a", 2).
     */
    fun mediaParts(): List<Pair<String, AssetReference>> = when (kind) {
        "IMAGE", "AUDIO" -> listOf(kind to AssetReference(assetId, assetVersion))
        "COMPOSITE" -> listOfNotNull(image?.let { "IMAGE" to it }, audio?.let { "AUDIO" to it })
        else -> emptyList()
    }

    /**
     * Since && binds before ||, AUDIO is true without checking audio, while COMPOSITE needs audio
     * set.
     */
    fun hasAudio(): Boolean = kind == "AUDIO" || kind == "COMPOSITE" && audio != null

    /**
     * Other kinds return fallbackText, which stays empty unless set.
     */
    fun message(): String = if (kind in listOf("TEXT", "COMPOSITE")) text else fallbackText
}
