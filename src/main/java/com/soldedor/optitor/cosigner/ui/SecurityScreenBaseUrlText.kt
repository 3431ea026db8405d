/*
 * Shows the given base URL as one Text in the ink2 colour; being a ColumnScope invoke extension,
 * an instance is called like a function only inside column content.
 */
package com.soldedor.optitor.cosigner.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineBreak
import com.soldedor.optitor.cosigner.design.OptitorColors
import com.soldedor.optitor.cosigner.design.OptitorType

internal class SecurityScreenBaseUrlText(private val c: OptitorColors, private val baseUrl: String) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            baseUrl,
            color = c.ink2,
            style =
                OptitorType.monoData.copy(
                    lineBreak = LineBreak.Simple,
                ),
        )
    }
}
