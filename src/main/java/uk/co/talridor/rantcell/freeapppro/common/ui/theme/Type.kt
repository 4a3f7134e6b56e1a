/*
 * Sets the Material text styles for the theme. h5, h6 and body2 are 24 sp, with white text; body1
 * and button are 16 sp semibold, and caption is 18 sp. Any style not set here keeps Typography's
 * default.
 */
package uk.co.talridor.rantcell.freeapppro.common.ui.theme

import androidx.compose.material.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val typography = Typography(
    h5 = TextStyle(color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default, letterSpacing = 2.sp),
    h6 = TextStyle(color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default, letterSpacing = 2.sp),
    body1 = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default),
    body2 = TextStyle(color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default),
    button = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default, letterSpacing = 1.sp),
    caption = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default, letterSpacing = 1.sp)
)
