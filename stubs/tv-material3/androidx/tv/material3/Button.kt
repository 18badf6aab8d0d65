// Stand-in for the androidx.tv.material3 library (androidx.tv:tv-material), which no registry
// serves. Written from the app's callers, with only the members they use.
package androidx.tv.material3

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** Container and content colours of a Button in each of its states. */
class ButtonColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
    val pressedContainerColor: Color,
    val pressedContentColor: Color,
    val disabledContainerColor: Color,
    val disabledContentColor: Color,
) {
    fun containerColor(enabled: Boolean, focused: Boolean, pressed: Boolean): Color = when {
        !enabled -> disabledContainerColor
        pressed -> pressedContainerColor
        focused -> focusedContainerColor
        else -> containerColor
    }

    fun contentColor(enabled: Boolean, focused: Boolean, pressed: Boolean): Color = when {
        !enabled -> disabledContentColor
        pressed -> pressedContentColor
        focused -> focusedContentColor
        else -> contentColor
    }
}

/** The shape a Button is clipped to and drawn with. */
class ButtonShape(val shape: Shape)

/** How much a Button is scaled at rest, when focused and when pressed. */
class ButtonScale(val scale: Float, val focusedScale: Float, val pressedScale: Float) {
    fun scale(enabled: Boolean, focused: Boolean, pressed: Boolean): Float = when {
        !enabled -> scale
        pressed -> pressedScale
        focused -> focusedScale
        else -> scale
    }
}

object ButtonDefaults {
    val ContentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)

    /**
     * The default colours here are fixed values, whereas the library's ButtonDefaults.colors takes
     * its defaults from the MaterialTheme colour scheme.
     */
    fun colors(
        containerColor: Color = Color.White.copy(alpha = 0.1f),
        contentColor: Color = Color.White,
        focusedContainerColor: Color = Color.White,
        focusedContentColor: Color = Color.Black,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
        disabledContainerColor: Color = containerColor.copy(alpha = containerColor.alpha * 0.4f),
        disabledContentColor: Color = contentColor.copy(alpha = contentColor.alpha * 0.4f),
    ) = ButtonColors(
        containerColor, contentColor, focusedContainerColor, focusedContentColor,
        pressedContainerColor, pressedContentColor, disabledContainerColor, disabledContentColor,
    )

    /**
     * One shape serves every state here, while the library's ButtonDefaults.shape also takes
     * separate focused, pressed and disabled shapes.
     */
    fun shape(shape: Shape = RoundedCornerShape(50)) = ButtonShape(shape)

    /**
     * Only three scales exist here, so a disabled button, focused or not, is drawn at its rest
     * scale; the library's ButtonDefaults.scale also has disabledScale and focusedDisabledScale
     * parameters.
     */
    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f, pressedScale: Float = scale) =
        ButtonScale(scale, focusedScale, pressedScale)
}

private fun Key.isClickKey() = this == Key.DirectionCenter || this == Key.Enter || this == Key.NumPadEnter

/**
 * A focusable button, clicked by the D-pad centre or Enter key and by a tap. It is drawn with its
 * shape and container colour, scaled when focused or pressed, and provides [LocalContentColor] to
 * its content.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    scale: ButtonScale = ButtonDefaults.scale(),
    shape: ButtonShape = ButtonDefaults.shape(),
    colors: ButtonColors = ButtonDefaults.colors(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // Unlike the library's Button, this one takes no onLongClick, glow, border or tonal elevation,
    // so it draws no glow or border and has no long-click handling.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val currentOnClick by rememberUpdatedState(onClick)
    val currentEnabled by rememberUpdatedState(enabled)
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    val keyPress = remember { arrayOfNulls<PressInteraction.Press>(1) }
    val drawnScale = scale.scale(enabled, focused, pressed)
    Box(
        // The tap handler stands outside the caller's modifier, so a caller that handles taps
        // itself gets them first and this one only sees taps nobody consumed.
        Modifier
            .pointerInput(source) {
                detectTapGestures(
                    onPress = { offset ->
                        if (currentEnabled) {
                            val press = PressInteraction.Press(offset)
                            source.tryEmit(press)
                            val released = tryAwaitRelease()
                            source.tryEmit(if (released) PressInteraction.Release(press) else PressInteraction.Cancel(press))
                        }
                    },
                    onTap = { if (currentEnabled) currentOnClick() },
                )
            }
            .graphicsLayer {
                scaleX = drawnScale
                scaleY = drawnScale
            }
            .then(modifier)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                onClick {
                    currentOnClick()
                    true
                }
                if (!enabled) disabled()
            }
            .clip(shape.shape)
            .background(colors.containerColor(enabled, focused, pressed), shape.shape)
            .onKeyEvent { event ->
                if (!enabled || !event.key.isClickKey()) return@onKeyEvent false
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        if (keyPress[0] == null) {
                            val press = PressInteraction.Press(Offset.Zero)
                            keyPress[0] = press
                            source.tryEmit(press)
                        }
                        true
                    }
                    KeyEventType.KeyUp -> {
                        val press = keyPress[0]
                        keyPress[0] = null
                        if (press != null) {
                            source.tryEmit(PressInteraction.Release(press))
                            currentOnClick()
                        }
                        true
                    }
                    else -> false
                }
            }
            .focusable(enabled, source),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides colors.contentColor(enabled, focused, pressed)) {
            Row(
                Modifier.padding(contentPadding),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                content = content,
            )
        }
    }
}
