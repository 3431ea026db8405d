package com.soldedor.optitor.cosigner

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 1: a fresh install starts on the pairing screen; its tour walks the three sample screens. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallShowsPairingAndTheTour() {
        rule.onNodeWithText("Scan pairing code").assertExists()
        rule.onNodeWithText("Explore a demo").performClick()
        rule.onNodeWithText("Demo · sample data, nothing is signed").assertExists()
        rule.onNodeWithText("This phone approves for you").assertExists()
        rule.onNodeWithText("Policy").performClick()
        rule.onNodeWithText(DEMO_POLICY_TEXT, substring = true).assertExists()
        rule.onNodeWithText("Withdrawal").performClick()
        rule.onNodeWithText(DEMO_WITHDRAWAL_TEXT, substring = true).assertExists()
        rule.onNodeWithText("Exit").performClick()
        rule.onNodeWithText("Scan pairing code").assertExists()
    }

    private companion object {
        const val DEMO_POLICY_TEXT = "TODO"
        const val DEMO_WITHDRAWAL_TEXT = "TODO"
    }
}
