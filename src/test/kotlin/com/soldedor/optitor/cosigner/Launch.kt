package com.soldedor.optitor.cosigner

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Starts the app as a fresh install: Robolectric launches MainActivity and this prints the texts
 * on its screen (README: the start command). Not a test; surefire runs it only when named.
 */
@RunWith(AndroidJUnit4::class)
class Launch {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        println("---- MainActivity shows ----")
        screenTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
    }
}

/** Every text on the screen, top to bottom. */
fun screenTexts(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        node.children.flatMap { screenTexts(it) }
