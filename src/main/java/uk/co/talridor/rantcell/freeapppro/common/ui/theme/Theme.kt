/*
 * Wraps composable content in MaterialTheme with one fixed dark palette and the typography and
 * shapes defined beside it, so every call gets the same dark look.
 */
package uk.co.talridor.rantcell.freeapppro.common.ui.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * darkColors fills roles not listed here, such as error and onPrimary, with its dark defaults.
 * Background and surface share one color.
 */
private val ColorPalette = darkColors(
    primary = Color.White,
    primaryVariant = purple700,
    secondary = teal200,
    background = darkColor2,
    surface = darkColor2,
    onBackground = lightColor2,
    onSurface = lightColor2
)


@Composable
fun ComposeSpeedTestTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colors = ColorPalette,
        typography = typography,
        shapes = shapes,
        content = content
    )
}
