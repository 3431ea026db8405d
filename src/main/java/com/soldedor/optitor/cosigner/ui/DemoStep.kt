/*
 * Lists the demo's three steps, each with a label matching its name.
 */
package com.soldedor.optitor.cosigner.ui

enum class DemoStep(val label: String) {
    Home("Home"),
    Policy("Policy"),
    Withdrawal("Withdrawal"),
}
