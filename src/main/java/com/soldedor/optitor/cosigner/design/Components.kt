/*
 * Shared Compose building blocks for the app's screens: a page scaffold, title bars, headers,
 * buttons, cards, pills, badges, spinners and stroke icons. Most composables read the palette from
 * LocalOptitorColors during composition, so their colors follow the current theme without extra
 * parameters. Sizes come from Dimens and text styles from OptitorType. ScreenHeader can show a
 * StatusPill, and PrimaryButton and OptitorTopBar draw their icons through Glyph, which scales a
 * 24-unit Path to its canvas. expandArcFlags is a separate string pass that rewrites SVG arc
 * arguments into space-separated form, reading each flag as a single character.
 */
package com.soldedor.optitor.cosigner.design

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** The on-accent (label/glyph on a brass button): near-black ink in dark theme, white in light theme. */
val OptitorColors.onBrass: Color get() = if (isDark) Color(0xFF10160A) else Color(0xFFFFFFFF)

/**
 * Full-screen page: ground color with a faint radial accent vignette at the top,
 * an optional fixed header and footer, and a (by default scrolling) body.
 */
@Composable
fun OptitorScreen(
    modifier: Modifier = Modifier,
    accent: Color? = null,
    scroll: Boolean = true,
    // Persistent top zone: outside the scroller so it stays visible while the body scrolls.
    topBar: (@Composable () -> Unit)? = null,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,  // CenterHorizontally for centered hero screens
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalOptitorColors.current
    // A null accent falls back to brass, so the vignette always has a tint.
    val a = accent ?: c.brass
    // Screen appearance: fade only, the whole body is never translated or scaled.
    var entered by remember { mutableStateOf(false) }
    // LaunchedEffect(Unit) runs once per entry into composition and does not rerun on
    // recomposition. Flipping entered starts one 420 ms fade from 0 to 1 alpha.
    LaunchedEffect(Unit) { entered = true }
    val enterAlpha by animateFloatAsState(if (entered) 1f else 0f, tween(420), label = "screen-appear")
    // The vignette is a radial gradient centered at the top middle with a radius of 1.05 × width.
    // On a 400 px wide screen it fades to transparent 420 px below the top edge. Its alpha is 0.13
    // in dark theme and 0.10 in light.
    Box(modifier = modifier.fillMaxSize().background(c.ground).drawBehind {
        drawRect(Brush.radialGradient(
            listOf(a.copy(alpha = if (c.isDark) 0.13f else 0.10f), Color.Transparent),
            center = Offset(size.width * 0.5f, 0f), radius = size.width * 1.05f,
        ))
    }) {
        // Insets are padded on the inner column only, so the ground and vignette reach under the
        // system bars while content stays clear of them. The entry alpha covers the top bar, body
        // and footer together.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).alpha(enterAlpha)) {
            topBar?.invoke()
            // weight(1f) gives the body all the height left between the top bar and the footer,
            // which keeps the footer pinned at the bottom. Padding comes after verticalScroll, so
            // it sits inside the scrolled content, and the bottom padding scrolls into view with
            // the last item. Top padding shrinks from 12 dp to 4 dp when a top bar is present.
            Column(
                modifier = (if (scroll) Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                            else Modifier.weight(1f).fillMaxWidth())
                    .padding(start = Dimens.bodyPadSide, top = if (topBar == null) 12.dp else 4.dp,
                             end = Dimens.bodyPadSide, bottom = Dimens.bodyPadBottom),
                horizontalAlignment = horizontalAlignment,
                content = content,
            )
            // With no footer, nothing is added and the body extends to the bottom inset.
            if (footer != null) {
                Column(Modifier.fillMaxWidth().padding(Dimens.bodyPadSide, 8.dp, Dimens.bodyPadSide, 16.dp),
                       verticalArrangement = Arrangement.spacedBy(10.dp),
                       content = footer)
            }
        }
    }
}

/** Sub-screen title bar: optional round back chevron + centered title. */
@Composable
fun OptitorTopBar(title: String, onBack: (() -> Unit)? = null) {
    val c = LocalOptitorColors.current
    // The title is centered on the bar's full width, not on the space beside the back button. It
    // therefore sits in the same place whether or not onBack is given.
    Box(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp)) {
        // The back button is built only when onBack is non-null, so passing null hides it
        // entirely.
        if (onBack != null) {
            Box(
                Modifier.align(Alignment.CenterStart).size(40.dp).clip(CircleShape)
                    .background(c.surface).border(1.dp, c.hairline, CircleShape)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) { Glyph(Glyphs.chevronLeft, c.ink, 18.dp, 2.0f) }
        }
        Text(title, modifier = Modifier.align(Alignment.Center),
             color = c.ink, style = OptitorType.appbarTitle)
    }
}

/** Uppercase tracked brass label — eyebrow / section / state word. */
@Composable
fun Eyebrow(text: String, color: Color? = null, modifier: Modifier = Modifier) {
    val c = LocalOptitorColors.current
    // Input case does not matter, because the text is uppercased before display.
    Text(text.uppercase(), modifier = modifier, color = color ?: c.brass,
         style = OptitorType.label.copy(fontSize = 11.sp, letterSpacing = 0.18.em))
}

/** Display header: optional eyebrow, title, optional subtitle and optional badge pill.
 *  `subtitle` accepts AnnotatedString for per-span color. `center` centers the
 *  column and its text; default false keeps it left-anchored. */
@Composable
fun ScreenHeader(
    title: String,
    subtitle: AnnotatedString? = null,
    eyebrow: String? = null,
    eyebrowColor: Color? = null,
    subtitleColor: Color? = null,
    center: Boolean = false,
    titleColor: Color? = null,
    badge: String? = null,
) {
    val c = LocalOptitorColors.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
           horizontalAlignment = if (center) Alignment.CenterHorizontally else Alignment.Start) {
        // Each spacer is emitted only with its optional item, so a missing eyebrow, subtitle or
        // badge leaves no stray gap.
        eyebrow?.let { Eyebrow(it, eyebrowColor); Spacer(Modifier.height(10.dp)) }
        // center sets both the column alignment and textAlign. textAlign matters once the title
        // wraps to more than one line.
        Text(title, color = titleColor ?: c.ink, style = OptitorType.enrollTitle.copy(textAlign = if (center) TextAlign.Center else TextAlign.Start))
        subtitle?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = subtitleColor ?: c.ink2, style = OptitorType.enrollSubtitle.copy(textAlign = if (center) TextAlign.Center else TextAlign.Start))
        }
        badge?.let {
            Spacer(Modifier.height(12.dp))
            // The badge is always brass and never pulses; callers control only its text.
            StatusPill(it, c.brass)
        }
    }
}

/** Plain-String overload: wraps the subtitle in an AnnotatedString and forwards. */
@Composable
fun ScreenHeader(
    title: String,
    subtitle: String?,
    eyebrow: String? = null,
    eyebrowColor: Color? = null,
    subtitleColor: Color? = null,
    center: Boolean = false,
    titleColor: Color? = null,
    badge: String? = null,
) {
    // A null subtitle stays null, so the header shows no subtitle block, just as with the
    // AnnotatedString overload.
    ScreenHeader(
        title = title,
        subtitle = subtitle?.let { AnnotatedString(it) },
        eyebrow = eyebrow,
        eyebrowColor = eyebrowColor,
        subtitleColor = subtitleColor,
        center = center,
        titleColor = titleColor,
        badge = badge,
    )
}

/** Primary action: tall, brass-gradient, with optional icon and loading spinner. */
@Composable
fun PrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: Path? = null,
) {
    val c = LocalOptitorColors.current
    // The same interaction source feeds clickable and the pressed state. With indication = null
    // there is no ripple, so the 0.975 scale-down is the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.975f else 1f, tween(120), label = "btn-scale")
    val radius = RoundedCornerShape(Dimens.buttonRadius)
    Box(
        modifier = modifier.fillMaxWidth().height(Dimens.buttonHeight)
            .scale(scale).clip(radius)
            .background(if (enabled) Brush.verticalGradient(listOf(c.brassBright, c.brass))
                        else Brush.verticalGradient(listOf(c.surface2, c.surface2)))
            .clickable(interactionSource = interaction, indication = null,
                       enabled = enabled && !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            // The spinner replaces the icon and label. The button keeps its height because that
            // height is fixed by Dimens.buttonHeight.
            CircularProgressIndicator(modifier = Modifier.size(22.dp),
                color = c.onBrass, strokeWidth = 2.dp)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // When disabled, the icon and label switch to ink3 so they stay readable on the
                // surface2 fill.
                if (icon != null) Glyph(icon, if (enabled) c.onBrass else c.ink3, 20.dp, strokeWidth = 2.1f)
                Text(label,
                     color = if (enabled) c.onBrass else c.ink3,
                     fontWeight = FontWeight.W700,
                     style = OptitorType.checkMain.copy(fontSize = 16.sp, letterSpacing = 0.005.em))
            }
        }
    }
}

/** Quiet secondary button. `danger` for destructive. */
@Composable
fun SecondaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    enabled: Boolean = true,
) {
    val c = LocalOptitorColors.current
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.98f else 1f, tween(120), label = "btn2-scale")
    val radius = RoundedCornerShape(Dimens.buttonRadius)
    // Danger tints the label red, and the fill and border follow on the lines below.
    val tint = if (danger) c.reject else c.ink
    Box(
        modifier = modifier.fillMaxWidth().height(Dimens.secondaryButtonHeight)
            .scale(scale).clip(radius)
            .background(if (danger) c.rejectDim.copy(alpha = if (c.isDark) 0.45f else 0.60f) else c.surface)
            .border(1.dp, if (danger) c.reject.copy(alpha = 0.35f) else c.hairline, radius)
            .clickable(interactionSource = interaction, indication = null,
                       enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label,
             color = if (!enabled) c.ink3 else tint,
             fontWeight = FontWeight.W600,
             style = OptitorType.checkMain)
    }
}

/** Grouping shell: surface slab with a hairline border, optionally tinted by `accent`. */
@Composable
fun OptiCard(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
    accent: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalOptitorColors.current
    val radius = RoundedCornerShape(Dimens.cardRadius)
    Column(
        modifier = modifier.fillMaxWidth()
            .clip(radius)
            .background(Brush.verticalGradient(listOf(
                if (accent != null) lerp(c.surface, accent, 0.07f) else c.surface,
                c.surface)))
            .border(1.dp, accent?.copy(alpha = 0.30f) ?: c.hairline, radius)
            .padding(padding),
        content = content,
    )
}

/** Capsule status pill: dot + uppercase label. `pulse` makes the dot breathe. */
@Composable
fun StatusPill(text: String, color: Color, pulse: Boolean = false, modifier: Modifier = Modifier) {
    val c = LocalOptitorColors.current
    // The infinite transition is created only when pulse is true. The dot's alpha then moves 1 →
    // 0.35 → 1 linearly, 900 ms each way, for a 1.8 s cycle.
    val dotAlpha = if (pulse) {
        rememberInfiniteTransition(label = "pill").animateFloat(
            initialValue = 1f, targetValue = 0.35f,
            animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse),
            label = "pill-dot").value
    } else 1f
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(color.copy(alpha = if (c.isDark) 0.10f else 0.14f))
            .border(1.dp, color.copy(alpha = 0.28f), RoundedCornerShape(999.dp))
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.size(7.dp).alpha(dotAlpha).clip(CircleShape).background(color))
        Text(text.uppercase(), color = color,
             style = OptitorType.label.copy(fontSize = 11.sp, letterSpacing = 0.12.em))
    }
}

/**
 * The hero mark: a rounded, bordered badge with a colored bloom behind it;
 * the content is drawn centered inside.
 */
@Composable
fun HeroBadge(color: Color, modifier: Modifier = Modifier, size: Dp = Dimens.sealSize, content: @Composable () -> Unit) {
    val c = LocalOptitorColors.current
    val radius = RoundedCornerShape(Dimens.sealRadius)
    Box(modifier = modifier.size(size)
        .drawBehind {
            // The bloom is drawn before clip in the modifier chain, so it is not cut to the
            // rounded shape. Its circle radius is 0.95 × the shorter side, which is 95 dp for a
            // 100 dp badge.
            drawCircle(Brush.radialGradient(
                listOf(color.copy(alpha = 0.22f), Color.Transparent)),
                radius = this.size.minDimension * 0.95f)
        }
        .clip(radius)
        .background(Brush.linearGradient(listOf(lerp(c.surface, color, 0.22f), c.surface)))
        .border(1.dp, color.copy(alpha = 0.40f), radius),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/** Label/value row for config lists. Color overrides the value. */
@Composable
fun FactRow(label: String, value: String, color: Color? = null) {
    val c = LocalOptitorColors.current
    // SpaceBetween pushes the value to the end edge. The 16 dp spacer keeps a minimum gap when the
    // label and value are both long.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = c.ink2, style = OptitorType.checkMain)
        Spacer(Modifier.width(16.dp))
        Text(value, color = color ?: c.ink,
             fontWeight = FontWeight.W600,
             style = OptitorType.checkMain)
    }
}

/** Subtle row separator. */
@Composable
fun CardDivider() {
    val c = LocalOptitorColors.current
    Box(Modifier.fillMaxWidth().height(1.dp).background(c.hairlineSoft))
}

/** Readout for identifiers: uppercase label over a mono value inside a card;
 *  a missing value shows a dash. */
@Composable
fun IdentifierCard(label: String, value: String?, color: Color? = null) {
    val c = LocalOptitorColors.current
    OptiCard(padding = PaddingValues(horizontal = Dimens.fpPadH, vertical = Dimens.fpPadV)) {
        Text(label.uppercase(), color = c.ink3, style = OptitorType.label)
        Spacer(Modifier.height(6.dp))
        // A null value shows "—", so the card keeps its height before data arrives.
        Text(value ?: "—", color = color ?: c.ink,
             style = OptitorType.monoData.copy(lineBreak = LineBreak.Simple))
    }
}

/** Animated ring spinner, brass unless `color` is given. */
@Composable
fun BrassSpinner(size: Dp = 18.dp, color: Color? = null) {
    val c = LocalOptitorColors.current
    val transition = rememberInfiniteTransition(label = "spin")
    // The angle runs 0 → 360 and jumps back to 0 (Restart), which gives a steady clockwise spin
    // every 900 ms.
    val angle by transition.animateFloat(0f, 360f,
        infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart), label = "spin-angle")
    val tint = color ?: c.brass
    Canvas(Modifier.size(size)) {
        val stroke = 2.dp.toPx()
        // The radius is (min − stroke) / 2, so the stroke's outer edge touches the canvas edge.
        // For an 18 dp canvas and a 2 dp stroke, the radius is 8 dp and the ring covers 7–9 dp
        // from the center.
        drawCircle(tint.copy(alpha = 0.22f), radius = (this.size.minDimension - stroke) / 2f, style = Stroke(width = stroke))
        // Subtracting 90° starts the arc at 12 o'clock. A 110° arc makes one full turn every 900
        // ms. It is inset by half the stroke too, so it runs on the ring.
        drawArc(tint, startAngle = angle - 90f, sweepAngle = 110f, useCenter = false,
                topLeft = Offset(stroke / 2f, stroke / 2f),
                size = Size(this.size.width - stroke, this.size.height - stroke),
                style = Stroke(width = stroke, cap = StrokeCap.Round))
    }
}

/**
 * Normalizes the arguments of arc commands in an SVG path string: separators are
 * dropped and every argument is written space-separated, with the large-arc and
 * sweep flags (positions 3 and 4 of each 7-number group) taken as single chars.
 * Everything outside arc commands passes through unchanged.
 */
internal fun expandArcFlags(d: String): String {
    // The extra 16 characters are a starting capacity for inserted spaces; StringBuilder grows
    // past it if needed.
    val out = StringBuilder(d.length + 16)
    var i = 0
    // Argument position within the current command; reset on every command letter.
    var argIdx = 0
    // cmd starts as a space, so any text before the first command letter passes through unchanged.
    var cmd = ' '
    while (i < d.length) {
        val ch = d[i]
        when {
            // Any letter starts a new command and resets the argument count, so only text after an
            // 'a' or 'A' is rewritten.
            ch.isLetter() -> { out.append(ch); i++; argIdx = 0; cmd = ch }
            cmd != 'a' && cmd != 'A' -> { out.append(ch); i++ }       // non-arc text unchanged
            ch == ' ' || ch == ',' -> i++                              // arc separators: drop
            else -> {
                // Each arc argument gets one leading space in place of the dropped separators.
                // Tracing "a5 5 0 1020 30": rx 5, ry 5, rotation 0, flags '1' and '0', then x 20
                // and y 30, giving "a 5 5 0 1 0 20 30".
                out.append(' ')
                // Taking argIdx modulo 7 applies the flag rule to every further 7-number group
                // that follows one arc letter without repeating it.
                if (argIdx % 7 == 3 || argIdx % 7 == 4) {              // large-arc / sweep: one char
                    out.append(ch)
                    i++
                } else {                                               // rx/ry/rotation/x/y: one number
                    var j = i
                    // A number is an optional sign, then digits with at most one dot. A second dot
                    // ends it, so "0.5.5" yields "0.5" and then ".5".
                    if (d[j] == '-' || d[j] == '+') j++
                    var sawDot = false
                    while (j < d.length && (d[j].isDigit() || (d[j] == '.' && !sawDot))) { if (d[j] == '.') sawDot = true; j++ }
                    // A character that starts no number is copied as a single argument, so the
                    // loop always moves forward.
                    if (j == i) j = i + 1          // always advance
                    out.append(d, i, j)
                    i = j
                }
                // The count advances once per argument, whether it was a flag or a number.
                argIdx++
            }
        }
    }
    return out.toString()
}

/** Tinted stroke icon drawn from a [Path] in a 24-unit viewBox, scaled to a square canvas. */
@Composable
fun Glyph(path: Path, color: Color, size: Dp = 20.dp, strokeWidth: Float = 1.8f) {
    Canvas(modifier = Modifier.size(size)) {
        // The scale factor is the shorter canvas side divided by 24. A 20 dp glyph at density 2 is
        // 40 px, so s ≈ 1.67.
        val s = this.size.minDimension / 24f
        // Uniform 24-viewBox scale about the origin.
        scale(scaleX = s, scaleY = s, pivot = Offset.Zero) {
            // The stroke is drawn inside the scale block, so strokeWidth is in viewBox units: 1.8
            // becomes about 3 px at s ≈ 1.67.
            drawPath(
                path = path,
                color = color,
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}
