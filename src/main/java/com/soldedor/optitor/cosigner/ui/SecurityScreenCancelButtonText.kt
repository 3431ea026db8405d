/*
 * Draws the fixed label Cancel in the ink2 colour, callable as a function inside RowScope content
 * such as a button's.
 */
package com.soldedor.optitor.cosigner.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.soldedor.optitor.cosigner.design.OptitorColors

internal class SecurityScreenCancelButtonText(private val c: OptitorColors) {
    @Composable
    operator fun RowScope.invoke() {
        Text("Cancel", color = c.ink2)
    }
}
