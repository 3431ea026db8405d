/*
 * Draws the app's brand lockup and builds small header and footer rows from it, taking every color
 * from LocalOptitorColors and every text style from OptitorType. BrandLockup paints two prebuilt
 * vector paths on a Canvas. Each path gets its own saved and restored transform, so the two
 * placements never stack on each other. BrandHeader and LegalLinks are rows that combine the
 * lockup, labels and tappable links.
 */
package com.soldedor.optitor.cosigner.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The brand mark: two arc halves around a center dot, in a 100x100-unit space.
 */
private val MarkPath = PathParser()
    .parsePathString("M88.74 30.23A40 40 0 0 1 19.57 70.17L34.33 61.64A23 23 0 0 0 73.98 38.75ZM11.26 69.77A40 40 0 0 1 80.43 29.83L65.67 38.36A23 23 0 0 0 26.02 61.25ZM50 40.5a9.5 9.5 0 1 1 0 19a9.5 9.5 0 1 1 0-19Z")
    .toPath()

/**
 * The wordmark letters as one stroked path.
 */
private val WordmarkPath = PathParser()
    .parsePathString("M4 78a18 18 0 1 0 36 0a18 18 0 1 0-36 0ZM58 78a18 18 0 1 0 36 0a18 18 0 1 0-36 0ZM58 55.5V122M118 40V84A12 12 0 0 0 130 96H134M106 60H134M148 55.5V100.5M174 40V84A12 12 0 0 0 186 96H190M162 60H190M202 78a18 18 0 1 0 36 0a18 18 0 1 0-36 0ZM256 55.5V100.5M256 82C256 67 264 60 279 60")
    .toPath()

/**
 * Mark + wordmark, colored from the active palette.
 */
@Composable
fun BrandLockup(
    height: Dp = 22.dp,
    modifier: Modifier = Modifier,
) {
    val p = LocalOptitorColors.current
    // The width follows a fixed width-to-height ratio, so the lockup never distorts. For example,
    // the default 22.dp height gives a width of about 91.6 dp.
    val intrinsicW = height * 4.162791f
    Canvas(
        modifier = modifier
            .size(width = intrinsicW, height = height)
            .semantics { this.contentDescription = "lumeno" },
    ) {
        // Drawing units are based on an 86-unit-high layout.
        val s = size.height / 86f

        // Mark
        val m = drawContext.size
        // Saving first lets restore in finally undo this block's translate and scale, even if
        // drawing throws. The size captured just above is assigned back so the wordmark block
        // starts from the same state.
        drawContext.canvas.save()
        try {
            // The translation is given in pixels, since it is already multiplied by s. The scale
            // below then shrinks the 100-unit mark to 72 layout units, which fits inside the
            // 86-unit height.
            drawContext.transform.translate(left = -5.02f * s, top = 5.5f * s)
            drawContext.transform.scale(0.72f * s, 0.72f * s, Offset.Zero)
            drawPath(path = MarkPath, color = p.brass)
        } finally {
            drawContext.canvas.restore()
            drawContext.size = m
        }

        // Wordmark: all letter strokes are expressed in a single path.
        val w = drawContext.size
        drawContext.canvas.save()
        try {
            // The wordmark is scaled by exactly s, so the stroke width of 9 and the dot's radius
            // and center below are all in layout units. They grow with height along with the
            // letters.
            drawContext.transform.translate(left = 78.5f * s, top = -36.5f * s)
            drawContext.transform.scale(s, s, Offset.Zero)
            drawPath(
                path = WordmarkPath,
                color = p.ink,
                style = Stroke(
                    width = 9f,
                ),
            )
            // Dot over the "i".
            drawCircle(color = p.brass, radius = 5.5f, center = Offset(148f, 42f))
        } finally {
            drawContext.canvas.restore()
            drawContext.size = w
        }
    }
}

/**
 * Brand header row: the lockup, the "co-signer" label, and a trailing
 * [content] slot pushed to the end.
 */
@Composable
fun BrandHeader(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit = {},
) {
    val p = LocalOptitorColors.current
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BrandLockup()
        Spacer(Modifier.width(8.dp))
        Text(
            text = "co-signer",
            color = p.ink3,
            style = OptitorType.checkSub,
        )
        // The weighted spacer takes all leftover width, which pushes content to the far end. When
        // the default empty content is used, the spacer only fills the row.
        Spacer(Modifier.weight(1f))
        content()
    }
}

/**
 * A centered row of two links separated by a dot. Each link opens a page through the platform's
 * LocalUriHandler instead of navigating inside the app.
 */
@Composable
fun LegalLinks(modifier: Modifier = Modifier) {
    val p = LocalOptitorColors.current
    val uriHandler = LocalUriHandler.current
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LinkText("Privacy", onClick = { uriHandler.openUri("https://lumeno.example/privacy") })
        Text(text = "·", color = p.ink3, style = OptitorType.checkSub)
        LinkText("Support", onClick = { uriHandler.openUri("https://lumeno.example/support") })
    }
}

/**
 * The modifier order matters. Clipping before clickable keeps the ripple inside the rounded shape,
 * and heightIn keeps a 44 dp minimum touch target. Because padding comes after clickable, the
 * padded area is part of the tap area.
 */
@Composable
private fun LinkText(label: String, onClick: () -> Unit) {
    val p = LocalOptitorColors.current
    Text(
        text = label,
        color = p.ink2,
        style = OptitorType.checkSub.copy(fontSize = 13.sp),
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 44.dp)
            .padding(horizontal = 10.dp, vertical = 12.dp),
    )
}
