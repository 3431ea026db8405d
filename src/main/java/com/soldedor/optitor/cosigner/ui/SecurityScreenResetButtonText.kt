/*
 * Draws the fixed label Reset in the reject colour at weight 700, callable as a function inside
 * RowScope content such as a button's.
 */
package com.soldedor.optitor.cosigner.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.soldedor.optitor.cosigner.design.OptitorColors

internal class SecurityScreenResetButtonText(private val c: OptitorColors) {
    @Composable
    operator fun RowScope.invoke() {
        Text("Reset", color = c.reject, fontWeight = FontWeight.W700)
    }
}
