package com.soldedor.optitor.cosigner.design

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser

/**
 * Static glyphs used across the Cosigner UI, authored as SVG path strings
 * and parsed once into Compose paths.
 */
object Glyphs {
    // Shield outline.
    val shield: Path = parsePath("M12 2.5l7.5 3v6c0 4.6-3.2 8.4-7.5 9.5-4.3-1.1-7.5-4.9-7.5-9.5v-6l7.5-3z")

    // Padlock.
    val lock: Path = parsePath("M8 10.5V7.5a4 4 0 018 0v3M5.5 10.5h13a1 1 0 011 1v8a1 1 0 01-1 1h-13a1 1 0 01-1-1v-8a1 1 0 011-1z")

    // Generic checkmark.
    val check: Path = parsePath("M20 6L9 17l-5-5")

    // Smaller checkmark.
    val checkSmall: Path = parsePath("M9 12l2 2 4-4")

    // Left-pointing chevron.
    val chevronLeft: Path = parsePath("M15 18l-6-6 6-6")

    // Right-pointing chevron.
    val chevronRight: Path = parsePath("M9 18l6-6-6-6")

    // Scan-frame brackets.
    val scan: Path = parsePath("M3.5 8V5.5a2 2 0 012-2H8M16 3.5h2.5a2 2 0 012 2V8M20.5 16v2.5a2 2 0 01-2 2H16M8 20.5H5.5a2 2 0 01-2-2V16M7.5 12h9")

    // Fingerprint glyph.
    val fingerprint: Path = parsePath("M12 11v3M8.5 8.5a5 5 0 017 0M6 12a6 6 0 0112 0v1M9 12a3 3 0 016 0v2a6 6 0 01-1.2 3.6M9 15.5a8 8 0 00.8 3.5")

    // Phone outline.
    val phone: Path = parsePath("M8 2.5h8a1.5 1.5 0 011.5 1.5v16a1.5 1.5 0 01-1.5 1.5H8A1.5 1.5 0 016.5 20V4A1.5 1.5 0 018 2.5zM11 18.5h2")

    // Exclamation triangle.
    val alert: Path = parsePath("M12 8v5M12 16.5v.01M10.3 3.9L2.6 17.2A2 2 0 004.3 20h15.4a2 2 0 001.7-2.8L13.7 3.9a2 2 0 00-3.4 0z")

    // Close-X.
    val close: Path = parsePath("M6 6l12 12M18 6L6 18")

    // Key glyph.
    val key: Path = parsePath("M14.5 9.5a4 4 0 11-1.2-2.8M14.5 9.5L21 16v3h-3v-2h-2v-2h-2l-1.6-1.6")

    // Document glyph.
    val document: Path = parsePath("M7 3h7l5 5v12a1 1 0 01-1 1H7a1 1 0 01-1-1V4a1 1 0 011-1zM14 3v5h5M9 13h6M9 17h6")

    // Info glyph.
    val info: Path = parsePath("M12 11v6M12 7.5v.01M12 21a9 9 0 100-18 9 9 0 000 18z")

    /** Parses an SVG path string into an `androidx.compose.ui.graphics.Path`. */
    private fun parsePath(d: String): Path {
        // The strings write SVG arc flags without separators; in `a4 4 0 018 0`, `0`, `1` are the
        // two flags and `8` is x. The text passes through expandArcFlags before PathParser reads
        // it.
        val parser = PathParser().parsePathString(expandArcFlags(d))
        // Each glyph is parsed once when Glyphs is first accessed, and every caller shares that
        // one Path. A malformed string throws during object initialisation, so every glyph becomes
        // unavailable.
        return parser.toPath()
    }
}
