/*
 * Provides a TV back button and the focus wiring that links it to the screen content below it.
 * TvBackScope supplies one shared TvBackNavigation through a composition local. tvBackTarget
 * registers a content element with it when that element gains focus and unregisters it on dispose.
 * tvBackOnUp sends D-pad Up to the navigation's header requester, which TvBackButton adopts as its
 * own, and Down on the button calls restoreContent. Without a scope, both modifiers return their
 * receiver unchanged and the button uses a private FocusRequester.
 */
package app.tvinfo.agent

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

/**
 * Defaults to null, so code outside a TvBackScope can detect that there is no scope and skip the
 * focus links.
 */
internal val LocalTvBackNavigation = staticCompositionLocalOf<TvBackNavigation?> { null }

/**
 * Turns a focus request that throws IllegalStateException into a plain false, so a requester that
 * is not attached to any node reports failure instead of crashing.
 */
fun FocusRequester.tryTvFocus(): Boolean = try {
    requestFocus(FocusDirection.Enter)
} catch (e: IllegalStateException) {
    false
}

// Runs [move] on key-down of [key]; other events of that key are consumed as well.
fun Modifier.moveTvFocus(key: Key, move: () -> Boolean): Modifier = onKeyEvent { event ->
    when {
        // Other keys return false and so keep propagating to other handlers.
        event.key != key -> false
        // The Boolean from move decides whether the key-down is consumed, so a failed move lets
        // the event pass on. Key-up of the same key returns true, so it never reaches other
        // handlers.
        event.type == KeyEventType.KeyDown -> move()
        else -> true
    }
}

@Composable
internal fun TvBackScope(content: @Composable () -> Unit) {
    // Remembered so the same navigation object, and the focus state it holds, survives
    // recomposition.
    val navigation = remember { TvBackNavigation() }

    CompositionLocalProvider(
        LocalTvBackNavigation provides navigation,
        content = content
    )
}

@Composable
internal fun Modifier.tvBackTarget(): Modifier {
    // Outside a scope there is no navigation to register with, so the modifier is returned
    // unchanged.
    val navigation = LocalTvBackNavigation.current ?: return this
    val contentFocus = remember { FocusRequester() }

    DisposableEffect(navigation, contentFocus) {
        // Unregisters this requester when the element leaves composition.
        onDispose { navigation.forgetContent(contentFocus) }
    }

    // Registers only while focused, so the last focused content element is the one passed to
    // rememberContent.
    return focusRequester(contentFocus).onFocusChanged { focus ->
        if (focus.isFocused) navigation.rememberContent(contentFocus)
    }
}

@Composable
internal fun Modifier.tvBackOnUp(enabled: Boolean = true): Modifier {
    // Does nothing unless a scope exists and the caller enables it.
    val navigation = LocalTvBackNavigation.current ?: return this
    if (!enabled) return this
    // If the header is not attached, tryTvFocus returns false, Up is not consumed and normal focus
    // search applies.
    return moveTvFocus(Key.DirectionUp) { navigation.header.tryTvFocus() }
}

@Composable
fun TvBackButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val navigation = LocalTvBackNavigation.current
    // Inside a scope the button takes the shared header requester, which is the target of
    // tvBackOnUp. Otherwise it remembers a private one.
    val focusRequester = navigation?.header ?: remember { FocusRequester() }
    // The pointerInput block is restarted only when enabled changes, so it reads onClick through
    // this state to always call the latest lambda.
    val onTap by rememberUpdatedState(onClick)
    var focused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val shape = RoundedCornerShape(11.dp)
    // Either focus or a touch press switches to the highlighted colors.
    val active = focused || pressed
    val contentColor = if (active) TvColors.onAccent else TvColors.text
    val body = when {
        // Two equal stops give a flat fill for the pressed and focused states, while the idle
        // state uses a four-stop vertical gradient.
        pressed -> listOf(TvFocusColors.pressed, TvFocusColors.pressed)
        active -> listOf(TvFocusColors.focused, TvFocusColors.focused)
        else -> listOf(Color(0xFF343741), Color(0xFF30333C), Color(0xFF282B34), Color(0xFF252831))
    }
    // A 0.12-alpha tint of onAccent lets the icon well show the highlighted body beneath it.
    val iconBody = if (active) {
        listOf(TvColors.onAccent.copy(alpha = 0.12f), TvColors.onAccent.copy(alpha = 0.12f))
    } else {
        listOf(Color(0xFF1C1F28), Color(0xFF242731))
    }

    // The Button's own containers are transparent because the Row below paints the body, border
    // and gradient. onClick here handles D-pad or keyboard activation, and touch is handled by the
    // pointerInput block.
    androidx.tv.material3.Button(
        onClick = onClick,
        modifier = modifier
            .widthIn(min = 114.dp)
            .width(IntrinsicSize.Max)
            .focusRequester(focusRequester)
            .focusProperties { canFocus = enabled }
            .onFocusChanged { focused = it.isFocused }
            .pointerInput(enabled) {
                // Taps are handled manually so touch presses feed the same interactionSource that
                // drives pressed and the Button's scale.
                detectTapGestures(
                    onPress = {
                        if (enabled) {
                            val press = PressInteraction.Press(it)
                            // Emitting Press flips pressed to true through
                            // collectIsPressedAsState.
                            interactionSource.emit(press)
                            var completed = false
                            try {
                                // tryAwaitRelease returns true on a normal release and false when
                                // the gesture is cancelled.
                                completed = tryAwaitRelease()
                            } finally {
                                // The finally block runs even when the gesture coroutine is
                                // cancelled, so pressed always returns to false. tryEmit does not
                                // suspend, so it still works there.
                                interactionSource.tryEmit(
                                    if (completed) PressInteraction.Release(press)
                                    else PressInteraction.Cancel(press)
                                )
                            }
                        }
                    },
                    onTap = {
                        if (enabled) {
                            // Focusing the button first means a touch tap leaves focus on the
                            // button, as a D-pad press would.
                            focusRequester.requestFocus()
                            onTap()
                        }
                    }
                )
            }
            .then(
                if (navigation == null) {
                    // Without navigation, Down keeps its default focus search.
                    Modifier
                } else {
                    // Down hands focus back through restoreContent. If that returns false, the key
                    // is not consumed.
                    Modifier.moveTvFocus(Key.DirectionDown) { navigation.restoreContent() }
                }
            )
            .testTag("tv.back"),
        enabled = enabled,
        scale = androidx.tv.material3.ButtonDefaults.scale(
            focusedScale = 1.025f,
            pressedScale = 0.98f
        ),
        shape = androidx.tv.material3.ButtonDefaults.shape(shape = shape),
        colors = androidx.tv.material3.ButtonDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = contentColor,
            focusedContainerColor = Color.Transparent,
            focusedContentColor = contentColor,
            pressedContainerColor = Color.Transparent,
            pressedContentColor = contentColor,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = TvColors.muted
        ),
        contentPadding = PaddingValues(0.dp),
        interactionSource = interactionSource
    ) {
        // widthIn(min = 114.dp) with IntrinsicSize.Max makes the button at least 114dp wide and
        // otherwise as wide as its content, and fillMaxWidth fills that width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .background(
                    brush = Brush.verticalGradient(
                        colors = body.map {
                            // When disabled, every gradient stop is drawn at half alpha.
                            if (enabled) it else it.copy(alpha = 0.5f)
                        }
                    ),
                    shape = shape
                )
                .border(
                    width = 0.5.dp,
                    color = Color.White.copy(alpha = if (active) 0.08f else 0.19f),
                    shape = shape
                )
                .padding(start = 9.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 26dp well has a 7dp corner radius, smaller than the outer 11dp shape.
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .background(
                        brush = Brush.verticalGradient(iconBody),
                        shape = RoundedCornerShape(7.dp)
                    )
                    .border(
                        width = 0.5.dp,
                        color = contentColor.copy(alpha = 0.055f),
                        shape = RoundedCornerShape(7.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Back arrow, drawn on a 20x20 grid scaled to the canvas size.
                Canvas(
                    modifier = Modifier.size(15.dp).clearAndSetSemantics { }
                ) {
                    // Stroke width is 1dp converted to pixels, so it does not scale with the grid.
                    val stroke = 1.dp.toPx()
                    // This is the shaft from grid x 16 to x 4 at mid-height. On a 15dp canvas, x
                    // 16 maps to 16 × 15 / 20 = 12dp and x 4 maps to 3dp.
                    drawLine(
                        color = contentColor,
                        start = Offset(x = 16f * size.width / 20f, y = 10f * size.height / 20f),
                        end = Offset(x = 4f * size.width / 20f, y = 10f * size.height / 20f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round
                    )
                    // The upper arrowhead stroke runs from the tip at (4,10) up to (10,4).
                    drawLine(
                        color = contentColor,
                        start = Offset(x = 4f * size.width / 20f, y = 10f * size.height / 20f),
                        end = Offset(x = 10f * size.width / 20f, y = 4f * size.height / 20f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round
                    )
                    // The lower arrowhead stroke mirrors the upper one, from (4,10) down to
                    // (10,16).
                    drawLine(
                        color = contentColor,
                        start = Offset(x = 4f * size.width / 20f, y = 10f * size.height / 20f),
                        end = Offset(x = 10f * size.width / 20f, y = 16f * size.height / 20f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round
                    )
                }
            }

            // weight(1f) gives the label all the Row width left after the icon and spacing, and
            // the text is centered within it. Unspecified color defers to the style and then to
            // the content color set by the Button.
            Text(
                text = tvText("返回"),
                modifier = Modifier.weight(1f),
                color = Color.Unspecified,
                fontSize = TvType.action,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = TvType.actionLine,
                style = TvType.textStyle,
                onTextLayout = {
                    TvLayoutDiagnostics.text("back.label", it, TvType.action.value)
                }
            )
        }
    }
}
