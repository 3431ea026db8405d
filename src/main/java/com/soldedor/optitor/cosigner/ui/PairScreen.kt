/*
 * Renders the first pairing step: a screen that asks the user to scan a pairing QR shown in the
 * console. PairScreen places shared design pieces around a decorative Viewfinder and three
 * numbered HowToRow instructions. The footer's primary button and a tap on the viewfinder both
 * call the same onScan callback. The viewfinder stacks a fixed faux 7x7 QR grid under a Canvas
 * that draws corner brackets and a scan line. The line's height comes from an infinite transition
 * that bounces between 12% and 88%.
 */
package com.soldedor.optitor.cosigner.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.soldedor.optitor.cosigner.design.BrandHeader
import com.soldedor.optitor.cosigner.design.LegalLinks
import com.soldedor.optitor.cosigner.design.Glyphs
import com.soldedor.optitor.cosigner.design.OptitorColors
import com.soldedor.optitor.cosigner.design.OptitorType
import com.soldedor.optitor.cosigner.design.OptitorScreen
import com.soldedor.optitor.cosigner.design.PrimaryButton
import com.soldedor.optitor.cosigner.design.SecondaryButton
import com.soldedor.optitor.cosigner.design.ScreenHeader
import com.soldedor.optitor.cosigner.design.OptitorTheme
import com.soldedor.optitor.cosigner.design.LocalOptitorColors

/**
 * Pair this phone. The primary action is "Scan pairing code": open the
 * pairing QR in the optitor console and scan it (point and shoot, no typing).
 * When [onDemo] is given, an "Explore a demo" secondary path is offered too.
 */
@Composable
fun PairScreen(
    onScan: () -> Unit,
    modifier: Modifier = Modifier,
    onDemo: (() -> Unit)? = null,
) {
    // The palette is read once from the composition local, so every color below follows the theme
    // in effect.
    val c = LocalOptitorColors.current
    OptitorScreen(
        modifier = modifier,
        footer = {
            PrimaryButton("Scan pairing code", onClick = onScan, icon = Glyphs.scan)
            if (onDemo != null) {
                SecondaryButton("Explore a demo", onClick = onDemo)
            }
            LegalLinks()
        },
    ) {
        BrandHeader()
        Spacer(Modifier.height(20.dp))
        // Step index 0 marks this screen as the first stage of the journey.
        JourneyStepper(currentStep = 0)
        Spacer(Modifier.height(28.dp))

        // An annotated string lets only "pairing QR" take ink color and W600 weight, while the
        // surrounding text keeps whatever style ScreenHeader gives the subtitle.
        val sub = buildAnnotatedString {
            append("No password, no typing. Open the ")
            withStyle(SpanStyle(color = c.ink, fontWeight = FontWeight.W600)) {
                append("pairing QR")
            }
            append(" in the optitor console and point the camera at it.")
        }
        ScreenHeader(
            eyebrow = "Pair this phone",
            title = "Scan the code from your console",
            subtitle = sub,
        )
        Spacer(Modifier.height(24.dp))

        // The viewfinder — a QR-shaped frame with an animated scan line.
        // Tapping it starts scanning, like the primary button.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // widthIn caps the width at 300dp, fillMaxWidth takes 82% of the row, and aspectRatio
            // makes it square. On a 400dp row, 82% is 328dp, so the cap gives a 300x300dp frame.
            // clip comes before clickable so the tap ripple stays inside the rounded corners.
            Viewfinder(
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .fillMaxWidth(0.82f)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(28.dp))
                    .clickable(onClick = onScan),
            )
        }

        Spacer(Modifier.height(24.dp))
        // Step numbers are passed explicitly; the rows do not count themselves.
        HowToRow(1, "Sign in to the optitor console")
        HowToRow(2, "Tap “Show pairing QR” (or Users → Pair device)")
        HowToRow(3, "Scan it here — the code works once and expires soon")
    }
}

/**
 * Draws one instruction: a 26dp rounded badge holding n in brass mono digits, a 12dp gap, then the
 * text.
 */
@Composable
private fun HowToRow(n: Int, text: String) {
    val c = LocalOptitorColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The border uses the same 8dp shape as the clip, so the outline follows the clipped
        // background.
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(c.surface2)
                .border(1.dp, c.hairline, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "$n",
                color = c.brass,
                style = OptitorType.monoData.copy(fontWeight = FontWeight.W600),
            )
        }
        Spacer(Modifier.size(12.dp))
        Text(text = text, color = c.ink2, style = OptitorType.checkMain)
    }
}

/**
 * A QR-shaped viewfinder. A grid of squares stands in for QR modules so the
 * frame reads as "scan a code" without needing a real one. Three bold squares
 * are drawn as the classic QR finder patterns (top-left, top-right and
 * bottom-left) to make the intent unmistakable. A brass scan line sweeps across.
 */
@Composable
private fun Viewfinder(modifier: Modifier = Modifier) {
    val c = LocalOptitorColors.current
    // The transition is remembered across recompositions, and its animated value is read later,
    // only inside the draw lambda.
    val infinite = rememberInfiniteTransition(label = "scanline")
    // The value runs linearly from 0.12 to 0.88 over 2200 ms, then reverses, so the line sweeps
    // down and back up. It stays at least 12% away from the top and bottom edges.
    val scan = infinite.animateFloat(
        initialValue = 0.12f,
        targetValue = 0.88f,
        animationSpec = infiniteRepeatable(
            animation = tween(2200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "scanline-y",
    )

    // The faux QR draw lambda is cached and only rebuilt when the colors change.
    val drawFakeQr: DrawScope.() -> Unit = remember(c) {
        {
            val n = 7 // modules per side
            // Cells are square and sized from the shorter side. For example, a 126px box gives
            // 18px modules.
            val cell = size.minDimension / n
            for (row in 0 until n) {
                for (col in 0 until n) {
                    // With n = 7, n - 3 is 4, so this marks 2x2 blocks at the top-left, the
                    // top-right (columns 5–6) and the bottom-left (rows 5–6).
                    val isCorner = (row < 2 && col < 2) ||
                        (row < 2 && col > n - 3) ||
                        (row > n - 3 && col < 2)
                    // The other modules follow a fixed arithmetic pattern, so the grid looks the
                    // same on every draw. Row 2, column 2 gives 16 % 4 = 0, which is filled. Row
                    // 0, column 1 gives 5, which is empty.
                    val filled = isCorner || ((row * 3 + col * 5) % 4 == 0)
                    if (filled) {
                        // Each module is inset 8% of a cell on each side and sized to 84%, which
                        // leaves a 16% gap between neighbors.
                        drawRoundRect(
                            color = if (isCorner) {
                                c.ink3.copy(alpha = 0.55f)
                            } else {
                                c.ink3.copy(alpha = 0.28f)
                            },
                            topLeft = Offset(col * cell + cell * 0.08f, row * cell + cell * 0.08f),
                            size = Size(cell * 0.84f, cell * 0.84f),
                            cornerRadius = CornerRadius(cell * 0.2f),
                        )
                    }
                }
            }
        }
    }

    // The State object stays the same, so only a color change rebuilds this lambda. Reading
    // scan.value inside it lets the animation trigger redraws without recomposition.
    val drawViewfinder: DrawScope.() -> Unit = remember(c, scan) {
        {
            // Lengths are converted from dp with the DrawScope's density, so the brackets keep the
            // same physical size on any screen.
            val armLen = 30.dp.toPx()
            val stroke = 3.dp.toPx()
            val w = size.width
            val h = size.height
            // Finder-style corner brackets (scanner viewfinder, not a QR code).
            drawCorner(c, armLen, stroke, 0f, 0f, 1, 1)
            drawCorner(c, armLen, stroke, w, 0f, -1, 1)
            drawCorner(c, armLen, stroke, 0f, h, 1, -1)
            drawCorner(c, armLen, stroke, w, h, -1, -1)

            // Scan line.
            val y = h * scan.value
            val band = 36.dp.toPx()
            // The glow band sits above the line. Its gradient runs from transparent at y - band to
            // 16% brass at y. It is inset 8dp from each side, which matches the line's ends.
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color.Transparent,
                        c.brass.copy(alpha = 0.16f),
                    ),
                    startY = y - band,
                    endY = y,
                ),
                topLeft = Offset(8.dp.toPx(), y - band),
                size = Size(w - 16.dp.toPx(), band),
            )
            drawLine(
                color = c.brassBright,
                start = Offset(8.dp.toPx(), y),
                end = Offset(w - 8.dp.toPx(), y),
                strokeWidth = 2.dp.toPx(),
                cap = androidx.compose.ui.graphics.StrokeCap.Round,
            )
        }
    }

    // The border reuses the 28dp radius that the caller clips with, so the outline lines up with
    // the clipped corners.
    Box(
        modifier = modifier
            .background(Brush.verticalGradient(listOf(c.surface2, c.surface)))
            .border(1.dp, c.hairline, RoundedCornerShape(28.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The faux QR takes 42% of the frame in each dimension, centered. drawBehind measures size
        // from this inner box, not from the whole frame.
        Box(
            modifier = Modifier
                .fillMaxSize(0.42f)
                .clip(RoundedCornerShape(10.dp))
                .drawBehind(drawFakeQr),
        )
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            onDraw = drawViewfinder,
        )
    }
}

/**
 * Draws two brass round-capped lines of length arm from (x, y): one horizontal toward sx and one
 * vertical toward sy.
 */
private fun DrawScope.drawCorner(
    c: OptitorColors,
    arm: Float,
    stroke: Float,
    x: Float,
    y: Float,
    sx: Int,
    sy: Int,
) {
    drawLine(c.brass, Offset(x, y), Offset(x + sx * arm, y), stroke, cap = androidx.compose.ui.graphics.StrokeCap.Round)
    drawLine(c.brass, Offset(x, y), Offset(x, y + sy * arm), stroke, cap = androidx.compose.ui.graphics.StrokeCap.Round)
}

@Preview
@Composable
private fun PairPreview() {
    // Previews in the dark theme with no onDemo, so only the scan button shows in the footer.
    OptitorTheme(darkTheme = true) { PairScreen(onScan = {}) }
}
