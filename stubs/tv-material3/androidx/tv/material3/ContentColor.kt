// Stand-in for the androidx.tv.material3 library (androidx.tv:tv-material), which no registry
// serves. Written from the app's callers, with only the members they use.
package androidx.tv.material3

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The colour content is drawn in; Button provides its current content colour here. Outside any
 * Button it is white, as the app draws its text on dark backgrounds without naming a colour.
 */
val LocalContentColor = compositionLocalOf { Color.White }
