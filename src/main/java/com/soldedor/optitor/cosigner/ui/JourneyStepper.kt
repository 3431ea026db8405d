/*
 * Draws a progress stepper for a multi-step journey: one rounded bar per step label, with a
 * caption row under the bars. Each bar is coloured by how its index compares with currentStep, and
 * each colour animates so that a change of step fades instead of jumping. A currentStep equal to
 * or past the step count switches the caption to a finished state. The preview shows several
 * stepper states inside the dark theme.
 */
package com.soldedor.optitor.cosigner.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.soldedor.optitor.cosigner.design.LocalOptitorColors
import com.soldedor.optitor.cosigner.design.OptitorTheme
import com.soldedor.optitor.cosigner.design.OptitorType

/** Key journey steps shown by the stepper. */
val STEPS = listOf("Scan", "Enroll", "Activate", "Approve")
/** The same journey, ending in "Ready" instead of "Approve". */
val STEPS_READY = listOf("Scan", "Enroll", "Activate", "Ready")

/**
 * Equal-flex gradient segments that turn brass as the flow progresses, with a "STEP N OF M" /
 * step-label row. [color] recolours the current segment + label.
 */
@Composable
fun JourneyStepper(
    currentStep: Int,
    modifier: Modifier = Modifier,
    steps: List<String> = STEPS,
    color: Color? = null,
) {
    val c = LocalOptitorColors.current
    val accent = color ?: c.brassBright   // default "current segment + label" accent = brassBright
    // With four steps, currentStep 4 gives true, and every index is then below currentStep, so all
    // four bars show brass.
    val allDone = currentStep >= steps.size
    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Only the index matters here; the step labels are read again in the caption row
            // below.
            steps.forEachIndexed { i, _ ->
                val targetColor = when {
                    i < currentStep -> c.brass          // done
                    i == currentStep -> accent          // now
                    else -> c.hairline                  // pending
                }
                // Each index keeps its own animation, tagged by the label, so moving from step 1
                // to step 2 fades two bars over 350 ms: the old bar goes to brass and the new one
                // to the accent colour.
                val segColor by animateColorAsState(
                    targetValue = targetColor,
                    animationSpec = tween(350),
                    label = "seg-$i",
                )
                // The current bar fades from full colour to 45% alpha across its width. Every
                // other bar gets a two-stop brush of one colour, which draws a flat fill.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(
                            if (i == currentStep)
                                Brush.horizontalGradient(listOf(segColor, segColor.copy(alpha = 0.45f)))
                            else
                                Brush.horizontalGradient(listOf(segColor, segColor)),
                        ),
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 1.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The caption counts from one, so currentStep 2 of four steps reads "STEP 3 OF 4".
            Text(
                text = if (allDone) "ALL STEPS DONE" else "STEP ${currentStep + 1} OF ${steps.size}",
                color = c.ink3,
                style = OptitorType.label.copy(fontSize = 11.sp, letterSpacing = 0.14.em),
                maxLines = 1,
            )
            // A negative currentStep is clamped to index 0, so the first label still shows while
            // every bar stays pending. When all steps are done, the last label is shown.
            val stepName = (if (allDone) steps.last() else steps[currentStep.coerceAtLeast(0)]).uppercase()
            // A finished journey colours the name with verify instead of the accent.
            Text(
                text = stepName,
                color = if (allDone) c.verify else accent,
                style = OptitorType.label.copy(fontSize = 11.sp, letterSpacing = 0.14.em),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Preview(name = "Stepper", showBackground = true, widthDp = 392)
@Composable
private fun JourneyStepperPreviewDark() {
    OptitorTheme(darkTheme = true) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
            // The first three previews show the first and third steps, the third with the accent
            // passed explicitly. The last uses STEPS_READY with currentStep 4 to show the finished
            // caption.
            JourneyStepper(currentStep = 0)   // Scan
            JourneyStepper(currentStep = 2)   // Activate
            JourneyStepper(currentStep = 2, color = LocalOptitorColors.current.brassBright)
            JourneyStepper(currentStep = 4, steps = STEPS_READY) // all done
        }
    }
}
