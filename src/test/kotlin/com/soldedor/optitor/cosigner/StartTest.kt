/*
 * A fresh install's UI walk-through: the pairing screen comes first. The demo tour then shows its
 * banner and the three sample screens through its tabs, and Exit returns to pairing. hosts is the
 * outer rule, so it is in place before the compose rule.
 */
package com.soldedor.optitor.cosigner

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 1: a fresh install starts on the pairing screen; its tour walks the three sample screens. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule(order = 0) val hosts = Hosts()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test
    fun freshInstallShowsPairingAndTheTour() {
        hosts.launch()
        rule.onNodeWithText("Scan pairing code").assertExists()
        rule.onNodeWithText("Explore a demo").performClick()
        rule.onNodeWithText("Demo · sample data, nothing is signed").assertExists()
        rule.onNodeWithText("This phone approves for you").assertExists()
        rule.onNodeWithText("Policy").performClick()
        rule.onNodeWithText("Policy version 4").assertExists()
        rule.onNodeWithText("Withdrawal").performClick()
        rule.onNodeWithText("WITHDRAWAL AWAITING YOU").assertExists()
        rule.onNodeWithText("0x7a3F9c21E4b8D05A6f1C2e9B3d7A0c5E8f4B6d21").assertExists()
        // Exit leads back to the same pairing screen the install started on.
        rule.onNodeWithText("Exit").performClick()
        rule.onNodeWithText("Scan pairing code").assertExists()
    }
}
