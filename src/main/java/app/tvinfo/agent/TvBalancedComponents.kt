/*
 * Shared TV building blocks for a D-pad-driven UI: a scrollable column, page header, navigation
 * items, summary and weekday cards, a scrollable read panel, an explanation dialog, line-drawn
 * icons and plan summary texts. TvScrollColumn publishes a TvScrollArea through a composition
 * local. Each BalancedSurface and TvReadPanel inside it records its own top offset within the
 * scrolled content and passes it to tvReadScrollKeys. Up and down keys therefore scroll through a
 * card taller than the viewport before focus moves on. Focus changes call bringIntoView, and the
 * column swaps in its own BringIntoViewSpec for any enclosing one.
 */
package app.tvinfo.agent

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text

import app.tvinfo.core.RuleDaySegment

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Defaults to null, so surfaces and panels outside a TvScrollColumn skip offset tracking and key
 * scrolling.
 */
private val LocalTvScrollArea = staticCompositionLocalOf<TvScrollArea?> { null }

/**
 * An object that overrides nothing, so every method keeps the BringIntoViewSpec interface default.
 * Providing it replaces whatever spec an enclosing provider set.
 */
private val StableCardBringIntoView: BringIntoViewSpec = object : BringIntoViewSpec {}

/**
 * Converts the window container size from pixels to dp with the current density, e.g. 1920 px at
 * density 2.0 gives 960.dp. The font scale passes through unchanged.
 */
@Composable
fun tvWindowLayout(): TvWindowLayout {
  val size = LocalWindowInfo.current.containerSize
  val density = LocalDensity.current
  val width = with(density) { size.width.toDp() }
  val height = with(density) { size.height.toDp() }
  return TvWindowLayout(width = width, height = height, fontScale = density.fontScale)
}

@Composable
fun TvScrollColumn(
  scroll: ScrollState,
  modifier: Modifier = Modifier,
  verticalArrangement: Arrangement.Vertical = Arrangement.Top,
  content: @Composable ColumnScope.() -> Unit,
) {
  // Keyed on the ScrollState, so passing a different state creates a fresh area instead of reusing
  // a stale top value.
  val area = remember(scroll) { TvScrollArea(scroll) }
  CompositionLocalProvider(
    LocalTvScrollArea provides area,
    LocalBringIntoViewSpec provides StableCardBringIntoView,
  ) {
    Column(
      // The area's top is the viewport's top in the root, read before the scroll offset applies.
      modifier = modifier.onGloballyPositioned { area.top = it.positionInRoot().y }.verticalScroll(scroll),
      verticalArrangement = verticalArrangement,
      content = content,
    )
  }
}

@Composable
fun TvPageHeader(
  title: String,
  contextLabel: String,
  trailingLabel: String = "",
  onBack: () -> Unit,
) {
  val layout = tvWindowLayout()
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(20.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
      // Compact layouts drop the context line and keep only the title.
      if (!layout.compact) {
        Text(contextLabel, color = TvColors.muted, fontSize = TvType.caption, lineHeight = TvType.captionLine)
      }
      Text(title, fontSize = TvType.page, fontWeight = FontWeight.SemiBold, lineHeight = TvType.pageLine)
    }
    // The trailing label shows only when it has visible text and the layout is not compact. It is
    // capped at 180.dp so it cannot squeeze the title column.
    if (trailingLabel.isNotBlank() && !layout.compact) {
      Text(
        trailingLabel,
        modifier = Modifier.widthIn(max = 180.dp),
        color = TvColors.muted,
        fontSize = TvType.caption,
        lineHeight = TvType.captionLine,
      )
    }
    TvBackButton(onClick = onBack)
  }
}

@Composable
fun TvRemoteHint(modifier: Modifier = Modifier) {
  Text(
    tvText("方向键选择 · 确认键操作 · 返回键回上一步"),
    modifier = modifier,
    color = TvColors.muted,
    fontSize = TvType.caption,
    lineHeight = TvType.captionLine,
  )
}

@Composable
fun TvNavigationItem(
  label: String,
  symbol: TvSymbol,
  selected: Boolean,
  modifier: Modifier = Modifier,
  onClick: () -> Unit,
) {
  BalancedSurface(
    modifier = modifier.semantics {
      // Exposes the selection to accessibility, because the only visual cue is the container color
      // and bar.
      this.selected = selected
    },
    containerColor = if (selected) TvColors.accentSoft else Color.Transparent,
    accented = true,
    onClick = onClick,
  ) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp)
        .padding(horizontal = 8.dp, vertical = 10.dp),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Infers focus from the ambient content color: the surface counts as focused when that color
      // equals TvColors.onAccent. Icon and bar colors then follow the focused foreground.
      val surfaceFocused = LocalContentColor.current == TvColors.onAccent
      val focusColor = if (surfaceFocused) LocalContentColor.current else TvColors.accent
      // A 3.dp bar beside the icon marks the selected item and stays transparent otherwise, so the
      // row width does not change on selection.
      Box(
        modifier = Modifier
          .width(3.dp)
          .height(18.dp)
          .background(if (selected) focusColor else Color.Transparent, RoundedCornerShape(2.dp)),
      )
      TvSymbolView(
        symbol = symbol,
        color = if (surfaceFocused) focusColor else if (selected) TvColors.accent else TvColors.muted,
      )
      Text(
        text = label,
        modifier = Modifier.weight(1f),
        fontSize = TvType.action,
        lineHeight = TvType.actionLine,
        fontWeight = FontWeight.Medium,
        onTextLayout = { TvLayoutDiagnostics.text("navigation.$label", it, TvType.action.value) },
      )
    }
  }
}

@Composable
fun TvSummaryCard(
  id: String,
  label: String,
  value: String,
  caption: String,
  symbol: TvSymbol,
  modifier: Modifier = Modifier,
  selected: Boolean = false,
  note: String? = null,
  onClick: () -> Unit,
) {
  BalancedSurface(
    modifier = modifier.testTag("summary.$id"),
    containerColor = if (selected) TvColors.accentSoft else TvColors.surface,
    onClick = onClick,
  ) {
    Column(
      modifier = Modifier.fillMaxWidth().padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The caller's modifier comes before TvSymbolView's own size(18.dp), so this 22.dp takes
        // precedence.
        TvSymbolView(symbol = symbol, modifier = Modifier.size(22.dp))
        Spacer(Modifier.weight(1f))
        if (note != null) {
          Text(note, color = TvColors.muted, fontSize = TvType.caption, lineHeight = TvType.captionLine)
        }
      }
      Text(
        label,
        modifier = Modifier.fillMaxWidth(),
        fontSize = TvType.section,
        lineHeight = TvType.sectionLine,
        fontWeight = FontWeight.Medium,
      )
      Text(
        value,
        modifier = Modifier.fillMaxWidth(),
        fontSize = TvType.metric,
        lineHeight = TvType.metricLine,
        fontWeight = FontWeight.SemiBold,
      )
      Text(caption, color = TvColors.muted, fontSize = TvType.caption, lineHeight = TvType.captionLine)
    }
  }
}

@Composable
fun TvWeekDayButton(
  label: String,
  selected: Boolean,
  segments: List<RuleDaySegment>,
  modifier: Modifier = Modifier,
  onSelect: () -> Unit,
) {
  BalancedSurface(
    modifier = modifier.semantics {
      this.selected = selected
      // Replaces the spoken description with the label plus the number of scheduled segments. The
      // canvas bar below has no readable text of its own.
      contentDescription = "$label · " + tvText("{0} 段自动安排", segments.size)
    },
    containerColor = if (selected) TvColors.accentSoft else TvColors.surface,
    accented = true,
    onClick = onSelect,
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 52.dp)
        .padding(horizontal = 8.dp, vertical = 9.dp),
      verticalArrangement = Arrangement.spacedBy(7.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      val surfaceFocused = LocalContentColor.current == TvColors.onAccent
      // Adds a small gap only when the selection mark follows the label.
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(if (selected) 2.dp else 0.dp)) {
        Text(
          label,
          color = if (surfaceFocused) TvColors.onAccent else if (selected) TvColors.accent else TvColors.muted,
          fontSize = TvType.caption,
          lineHeight = TvType.captionLine,
        )
        if (selected) TvSelectionMark(true, modifier = Modifier.size(12.dp))
      }
      // Draws a whole-day timeline: a background track, then one rect per segment scaled from 1440
      // minutes to the canvas width. Segments paint in list order, so a later one covers an
      // earlier overlapping one.
      Canvas(modifier = Modifier.fillMaxWidth().height(6.dp)) {
        drawRect(color = if (surfaceFocused) Color(0xFF8292AE) else TvColors.control)
        segments.forEach { segment ->
          val color = when {
            // SHARED segments get their own color, with a separate value for the focused surface.
            segment.category == "SHARED" -> Color(if (surfaceFocused) 0xFF254F39 else 0xFF9BCBAE)
            surfaceFocused -> TvFocusColors.primary
            else -> TvColors.accent
          }
          // Worked example: on a 144 px wide bar, a segment from minute 480 to 720 starts at
          // 144*480/1440 = 48 px and is 144*240/1440 = 24 px wide.
          drawRect(
            color = color,
            topLeft = Offset(size.width * segment.startMinute / 1440f, 0f),
            size = Size(
              size.width * (segment.endMinute - segment.startMinute) / 1440f,
              size.height,
            ),
          )
        }
      }
    }
  }
}

@Composable
fun TvReadPanel(
  modifier: Modifier = Modifier,
  containerColor: Color = TvColors.surface,
  scrollState: ScrollState? = null,
  padding: Dp = 16.dp,
  spacing: Dp = 10.dp,
  content: @Composable ColumnScope.() -> Unit,
) {
  // Tracks focus, the panel's own measured height and its top offset inside the scrolled content.
  // These feed tvReadScrollKeys.
  var hasFocus by remember { mutableStateOf(false) }
  var viewportHeight by remember { mutableIntStateOf(0) }
  var panelTop by remember { mutableIntStateOf(0) }
  // Uses the ambient scroll area only when no state is passed or the passed state is the area's
  // own. With any other state, offsets stay at 0 and no end position is given.
  val ambientArea = LocalTvScrollArea.current?.takeIf { scrollState == null || it.scroll == scrollState }
  val state = ambientArea?.scroll ?: scrollState
  val bringIntoView = remember { BringIntoViewRequester() }
  val focusRequester = remember { FocusRequester() }
  // Each time the panel gains focus, it asks the enclosing scroll containers to reveal it.
  LaunchedEffect(hasFocus) {
    if (hasFocus) bringIntoView.bringIntoView()
  }
  Column(
    modifier = modifier
      .fillMaxWidth()
      .bringIntoViewRequester(bringIntoView)
      .tvBackTarget()
      .focusRequester(focusRequester)
      .tvReadPointerFocus(focusRequester)
      .onFocusChanged { focusState -> hasFocus = focusState.isFocused }
      .onSizeChanged { size -> viewportHeight = size.height }
      .onGloballyPositioned { coordinates ->
        val area = ambientArea ?: return@onGloballyPositioned
        // Converts the root position into an offset within the scrolled content: root y minus the
        // area's top plus the current scroll. Example: top 100, root y 300, scroll 250 gives 450.
        // Values above the area's top are clamped to 0.
        panelTop = (coordinates.positionInRoot().y - area.top + area.scroll.value).roundToInt().coerceAtLeast(0)
      }
      .tvReadScrollKeys(
        scroll = state,
        enabled = state?.let { viewportHeight > it.viewportSize } ?: false,
        startPosition = panelTop,
        endPosition = ambientArea?.let { panelTop + viewportHeight - it.scroll.viewportSize },
      )
      .focusable()
      .semantics(mergeDescendants = true) {}
      .background(if (hasFocus) TvFocusColors.card else containerColor, RoundedCornerShape(12.dp))
      .tvFocusFrame(hasFocus)
      .padding(padding),
    verticalArrangement = Arrangement.spacedBy(spacing),
  ) {
    // Lets children restyle themselves while the panel holds focus.
    CompositionLocalProvider(LocalTvCardFocus provides hasFocus) {
      content()
    }
  }
}

@Composable
fun TvSummaryExplanation(onDismiss: () -> Unit) {
  val firstAction = remember { FocusRequester() }
  val readFocus = remember { FocusRequester() }
  val scrollState = rememberScrollState()
  // Drives the read area's focused background and muted text color.
  var focused by remember { mutableStateOf(false) }
  Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    // Initial focus goes to the back button, so the dialog can be closed with a single press of the
    // confirm key. Requested from the dialog's own content, which attaches the requester.
    LaunchedEffect(Unit) { firstAction.requestFocus() }
    Column(
      modifier = Modifier
        .fillMaxWidth(0.75f)
        .heightIn(max = 440.dp)
        .background(TvColors.background, RoundedCornerShape(16.dp))
        .padding(24.dp),
      verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      Text(tvText("今日使用时间"), fontSize = TvType.section, lineHeight = TvType.sectionLine, fontWeight = FontWeight.Medium)
      Column(
        modifier = Modifier
          .weight(1f, fill = false)
          .fillMaxWidth()
          .focusProperties { canFocus = scrollState.canScrollBackward || scrollState.canScrollForward }
          .focusRequester(readFocus)
          .tvReadPointerFocus(readFocus)
          .onFocusChanged { focused = it.isFocused }
          .tvReadScrollKeys(scrollState)
          .background(if (focused) TvFocusColors.card else Color.Transparent, RoundedCornerShape(12.dp))
          .tvFocusFrame(focused)
          .focusable()
          .verticalScroll(scrollState)
          .padding(12.dp),
        verticalArrangement = Arrangement.Top,
      ) {
        Text(
          tvText("应用用量不代表实际观看者。在线仅表示代理最近连接，屏幕状态单独判断。"),
          color = if (focused) TvFocusColors.cardMuted else TvColors.muted,
          fontSize = TvType.body,
          lineHeight = TvType.bodyLine,
        )
      }
      // Carries the requester that the initial LaunchedEffect focuses.
      ProbeButton(tvText("返回"), Modifier.focusRequester(firstAction), onClick = onDismiss)
    }
  }
}

@Composable
private fun BalancedSurface(
  modifier: Modifier = Modifier,
  containerColor: Color = TvColors.surface,
  accented: Boolean = false,
  onClick: () -> Unit,
  content: @Composable RowScope.() -> Unit,
) {
  // Shared with the Button so that presses emitted by the pointer handler below show the pressed
  // colors.
  val interactionSource = remember { MutableInteractionSource() }
  val readyFocus = remember { FocusRequester() }
  // The pointerInput block is keyed on Unit and never restarts. Reading through this updated state
  // makes a tap call the latest onClick rather than the first one.
  val clickAction by rememberUpdatedState(onClick)
  val shape = RoundedCornerShape(12.dp)
  val bringIntoView = remember { BringIntoViewRequester() }
  var hasFocus by remember { mutableStateOf(false) }
  val scrollArea = LocalTvScrollArea.current
  var localHeight by remember { mutableIntStateOf(0) }
  var localTop by remember { mutableIntStateOf(0) }
  // Same reveal-on-focus behavior as TvReadPanel, so a D-pad move into an off-screen card scrolls
  // it into view.
  LaunchedEffect(hasFocus) {
    if (hasFocus) bringIntoView.bringIntoView()
  }
  Button(
    onClick = onClick,
    modifier = modifier
      .fillMaxWidth()
      .bringIntoViewRequester(bringIntoView)
      .tvBackTarget()
      .focusRequester(readyFocus)
      .onGloballyPositioned { coordinates ->
        localHeight = coordinates.size.height
        val area = scrollArea ?: return@onGloballyPositioned
        localTop = (coordinates.positionInRoot().y - area.top + area.scroll.value).roundToInt().coerceAtLeast(0)
      }
      .tvReadScrollKeys(
        scroll = scrollArea?.scroll,
        enabled = scrollArea?.let { localHeight > it.scroll.viewportSize } ?: false,
        startPosition = localTop,
        endPosition = scrollArea?.let { localTop + localHeight - it.scroll.viewportSize },
      )
      .onFocusChanged { hasFocus = it.isFocused }
      .tvFocusFrame(hasFocus && !accented)
      .pointerInput(Unit) {
        detectTapGestures(
          onPress = { offset ->
            val press = PressInteraction.Press(offset)
            interactionSource.emit(press)
            if (tryAwaitRelease()) {
              interactionSource.emit(PressInteraction.Release(press))
            } else {
              interactionSource.emit(PressInteraction.Cancel(press))
            }
          },
          onTap = {
            readyFocus.requestFocus()
            clickAction()
          },
        )
      },
    scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 1f),
    shape = ButtonDefaults.shape(shape = shape),
    colors = if (accented) {
      // Accented surfaces take their colors from tvActionColors. Others use the card palette with
      // fixed text color.
      tvActionColors(containerColor)
    } else {
      ButtonDefaults.colors(
        containerColor = containerColor,
        contentColor = TvColors.text,
        focusedContainerColor = TvFocusColors.card,
        focusedContentColor = TvColors.text,
        pressedContainerColor = TvFocusColors.cardPressed,
        pressedContentColor = TvColors.text,
      )
    },
    contentPadding = PaddingValues(0.dp),
    interactionSource = interactionSource,
  ) {
    // Reports card focus only for non-accented surfaces, matching the frame condition above.
    CompositionLocalProvider(LocalTvCardFocus provides (hasFocus && !accented)) {
      content()
    }
  }
}

@Composable
fun TvSymbolView(
  symbol: TvSymbol,
  modifier: Modifier = Modifier,
  color: Color = TvColors.accent,
) {
  // Clears semantics so the icon adds nothing to what accessibility reads.
  Canvas(modifier = modifier.size(18.dp).clearAndSetSemantics {}) {
    // Icons are drawn on a 24x24 grid scaled to the canvas size.
    fun point(x: Float, y: Float) = Offset(size.width * x / 24f, size.height * y / 24f)
    // Every outline uses a 1.dp stroke, whatever the icon's size.
    val stroke = 1.dp.toPx()
    fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
      drawLine(color, point(x1, y1), point(x2, y2), stroke, cap = StrokeCap.Round)
    }
    fun rect(x: Float, y: Float, w: Float, h: Float) {
      drawRect(color, point(x, y), Size(size.width * w / 24f, size.height * h / 24f), style = Stroke(stroke))
    }
    when (symbol) {
      TvSymbol.Television -> {
        rect(3f, 4f, 18f, 13f)
        line(12f, 17f, 8f, 21f)
        line(12f, 17f, 16f, 21f)
      }
      TvSymbol.Calendar -> {
        rect(4f, 5f, 16f, 16f)
        line(4f, 10f, 20f, 10f)
        line(8f, 3f, 8f, 7f)
        line(16f, 3f, 16f, 7f)
      }
      TvSymbol.Shield -> {
        val path = Path().apply {
          moveTo(point(12f, 2f).x, point(12f, 2f).y)
          listOf(21f to 6f, 19f to 16f, 12f to 22f, 5f to 16f, 3f to 6f).forEach { (x, y) ->
            val p = point(x, y); lineTo(p.x, p.y)
          }
          close()
        }
        drawPath(path, color, style = Stroke(stroke))
        line(8f, 12f, 11f, 15f)
        line(11f, 15f, 17f, 9f)
      }
      TvSymbol.Windows -> {
        line(3f, 5f, 21f, 5f)
        line(3f, 19f, 21f, 19f)
        line(8f, 5f, 8f, 19f)
        line(16f, 5f, 16f, 19f)
      }
      // Four 6-unit squares at (4,4), (4,14), (14,4) and (14,14) form a 2x2 grid.
      TvSymbol.Apps -> listOf(4f, 14f).forEach { x -> listOf(4f, 14f).forEach { y -> rect(x, y, 6f, 6f) } }
      TvSymbol.Person -> {
        // The circle radius scales with the width only, so a non-square canvas keeps the head
        // round.
        drawCircle(color, size.width * 3.5f / 24f, point(12f, 6.5f), style = Stroke(stroke))
        val body = Path().apply {
          moveTo(point(5f, 22f).x, point(5f, 22f).y)
          val c1 = point(5f, 9f); val c2 = point(19f, 9f); val end = point(19f, 22f)
          cubicTo(c1.x, c1.y, c2.x, c2.y, end.x, end.y)
        }
        drawPath(body, color, style = Stroke(stroke))
      }
      TvSymbol.Connection -> {
        // Three concentric arcs sweep 90 degrees from 225, the upper quarter of each circle. Each
        // box is centered horizontally, since inset plus half its size is 12. Their tops sit at y
        // = 5, 7 and 9.
        listOf(2f to 20f, 6f to 12f, 10f to 4f).forEach { (inset, arcSize) ->
          drawArc(
            color,
            225f,
            90f,
            false,
            point(inset, (inset - 2f) / 2f + 5f),
            Size(size.width * arcSize / 24f, size.height * arcSize / 24f),
            style = Stroke(stroke, cap = StrokeCap.Round),
          )
        }
        // A dot with radius equal to the stroke width sits under the arcs.
        drawCircle(color, stroke, point(12f, 20f))
      }
      TvSymbol.Settings -> {
        drawCircle(color, size.width * 5f / 24f, point(12f, 12f), style = Stroke(stroke))
        // Eight ticks at 45-degree steps run from radius 8 to radius 11 around a circle of radius
        // 5.
        repeat(8) { index ->
          val degrees = index * PI / 4.0
          line(12f + 8f * cos(degrees).toFloat(), 12f + 8f * sin(degrees).toFloat(), 12f + 11f * cos(degrees).toFloat(), 12f + 11f * sin(degrees).toFloat())
        }
      }
    }
  }
}

/**
 * Moves focus to the target on every pointer down. requireUnconsumed = false makes this fire even
 * when a child already consumed the event. The handler consumes nothing, so scrolling still
 * receives the gesture.
 */
fun Modifier.tvReadPointerFocus(target: FocusRequester): Modifier = pointerInput(target) {
  awaitEachGesture {
    awaitFirstDown(requireUnconsumed = false)
    target.requestFocus()
  }
}

/**
 * Three cases: an available preview with a plan shows its name, falling back to appliedPlanName
 * when the name is blank. An available preview without a plan gets the existing-settings text. A
 * null or unavailable preview gets the not-yet-synced text.
 */
fun planSummaryName(
  preview: JSONObject?,
  status: JSONObject,
): String = if (preview?.optBoolean("available") == true && preview.optBoolean("hasPlan")) {
  preview.optString("name").ifBlank { appliedPlanName(status) }
} else if (preview?.optBoolean("available") == true) {
  tvText("正在使用原有设置")
} else {
  tvText("尚未同步观看方案")
}

/**
 * Only for an available preview are the conditions checked, in this order: a retained lock wins
 * over a suppression time, which wins over an untrusted clock. A null or unavailable preview gets
 * the fixed management text.
 */
fun planSummaryStatus(preview: JSONObject?): String = if (preview?.optBoolean("available") == true) {
  when {
    preview.optBoolean("retainedRuleLock") -> tvText("此前的观看限制仍生效")
    preview.optString("ruleSuppressedUntil").isNotEmpty() -> tvText("自动大人安排暂未恢复")
    !preview.optBoolean("clockTrusted") -> tvText("时间待校准，显示已缓存安排")
    else -> tvText("本机已应用的安排，断网也可查看")
  }
} else {
  tvText("方案统一在家长手机管理")
}

// Up/down keys scroll the area while the element's start or end position is not yet in view.
@Composable
fun Modifier.tvReadScrollKeys(
  scroll: ScrollState?,
  enabled: Boolean = true,
  startPosition: Int = 0,
  endPosition: Int? = null,
): Modifier {
  // With no scroll state or with scrolling disabled, the modifier is returned unchanged and keys
  // pass straight to focus navigation.
  if (scroll == null || !enabled) return this
  val scope = rememberCoroutineScope()
  // Rebuilt whenever the positions change, so the handler always uses the latest measured offsets.
  val keyHandler = remember(scroll, startPosition, endPosition, scope) {
    { event: KeyEvent ->
      val requestedDirection = when (event.key) {
        Key.DirectionUp -> -1
        Key.DirectionDown -> 1
        else -> 0
      }
      // Going up aims from the current scroll value back to startPosition. Going down aims from
      // the current value to endPosition, clamped to maxValue, or to maxValue when no end is
      // given.
      val desiredOffset = if (requestedDirection < 0) scroll.value else endPosition?.coerceAtMost(scroll.maxValue) ?: scroll.maxValue
      // Up example: value 600, start 450 gives 150, so the handler scrolls by −150. Down example:
      // value 450, end 750 gives 300. A zero or negative distance returns false and lets focus
      // move.
      val remainingDistance = desiredOffset - if (requestedDirection < 0) startPosition else scroll.value
      if (requestedDirection != 0 && remainingDistance > 0) {
        // Both KeyDown and KeyUp are consumed, so the release does not reach focus navigation.
        // Only KeyDown starts an animation, and that animation covers the whole remaining distance
        // at once.
        if (event.type == KeyEventType.KeyDown) {
          scope.launch { scroll.animateScrollBy(requestedDirection * remainingDistance.toFloat()) }
        }
        true
      } else {
        false
      }
    }
  }
  return onPreviewKeyEvent(keyHandler)
}
