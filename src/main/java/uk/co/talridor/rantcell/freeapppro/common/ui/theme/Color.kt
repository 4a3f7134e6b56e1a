package uk.co.talridor.rantcell.freeapppro.common.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/*
 * The speed gauge's palette, drawn on the dark darkColor2 background: teal for download and latency,
 * purple for upload. Each arc is a faint glow (the 200 shade), a solid rim (the 500 shade) and a
 * left-to-right gradient from the 500 to the 200 shade; the unreached ticks are a muted light grey so
 * that they stay visible but apart from the arc and the white readout.
 */
val purple200 = Color(0xFFCE93FF)
val purple500 = Color(0xFF9C4DFF)
val purple700 = Color(0xFF6A1FD1)
val teal200 = Color(0xFF5EF2DD)
val teal500 = Color(0xFF00BFA5)

/** Ticks of the part of the dial not yet reached: a dim track under the lit arc. */
val lightColor = Color(0xFF4A5575)

/** Text on the dark background. */
val lightColor2 = Color(0xFFE8EAF2)

/** Background and surfaces. */
val darkColor2 = Color(0xFF161A2B)

val purpleGradient = Brush.horizontalGradient(listOf(purple500, purple200))
val tealGradient = Brush.horizontalGradient(listOf(teal500, teal200))
