package uk.co.talridor.rantcell.freeapppro.common.fragment

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * What SpeedometerFragment's gauge draws: arcValue is the share of the dial's sweep that is lit (0 to
 * 1), the arcs covering it and the ticks the rest.
 */
class UiState(val arcValue: Float)

/**
 * The gauge state for the animated dial fraction that startAnimation snaps to, kept within the dial. A
 * reading of zero or less lights no arc: startAnimation leaves small changes unanimated, which would
 * otherwise keep a sliver lit under a "0.00".
 */
fun Animatable<Float, AnimationVector1D>.toUiState(targetSpeed: Float): UiState =
    UiState(arcValue = if (targetSpeed > 0f) value.coerceIn(0f, 1f) else 0f)
