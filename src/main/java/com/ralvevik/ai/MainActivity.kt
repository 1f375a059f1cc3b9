/*
 * Provides the shared look of the screens: fixed colors, a button gradient, a condensed bold
 * numeral face, a set of line icons and a text composable that fits itself to one line. `icon`
 * turns SVG path strings into 24-unit vectors once, when the file's top-level values are first
 * initialized, and every caller reuses those same objects. `FitText` measures its text off-screen
 * before drawing it, so the `Text` it emits is already at the chosen size.
 */
package com.ralvevik.ai

import android.graphics.Typeface
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Design tokens ────────────────────────────────────────────────────────────
private val Page      = Color(0xFFF3F6FB)
private val Ink       = Color(0xFF14213D)
private val Muted     = Color(0xFF6F7A90)
private val Rule = Color(0xFFDDE3EC)
private val Blue      = Color(0xFF1559EE)
private val Signal    = Color(0xFF0E9A4B)
private val Amber     = Color(0xFFB86E00)
private val Gold  = Color(0xFFFFE08A)
private val SwitchGreen = Color(0xFF4F9954)
/**
 * The colors run from the first stop at the top to the second at the bottom, in list order.
 */
private val ButtonFill = Brush.verticalGradient(
    listOf(Color(0xFF6DB2FF), Color(0xFF2F72F5))
)

// Condensed bold face for numerals.
private val Num = FontFamily(Typeface.create("sans-serif-condensed", Typeface.BOLD))

// Builds a 24x24 icon from SVG path strings, stroked by default or filled when requested.
private fun icon(d: Array<String>, filled: Boolean = false): ImageVector {
    // The viewport matches the 24dp default size, so one path unit maps to one dp.
    val b = ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
    // Each string becomes its own path in one vector. When `filled` is true the stroke is null, so
    // the 2-unit line width has no visible effect.
    d.forEach { p ->
        b.addPath(PathParser().parsePathString(p).toNodes(),
            fill = if (filled) SolidColor(Color.Black) else null,
            stroke = if (filled) null else SolidColor(Color.Black),
            strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
    }
    return b.build()
}
/**
 * Each icon is a top-level value, built once and shared rather than rebuilt on every
 * recomposition.
 */
private val IcGlobe = icon(arrayOf("M22 12a10 10 0 1 1-20 0 10 10 0 0 1 20 0z", "M12 2a14.5 14.5 0 0 0 0 20 14.5 14.5 0 0 0 0-20", "M2 12h20"))
private val IcCheck = icon(arrayOf("M5 12.5l4.5 4.5L19 7.5"))
private val IcPaste = icon(arrayOf("M9 3.5h6v3H9z", "M9 5H6.5A1.5 1.5 0 0 0 5 6.5v13A1.5 1.5 0 0 0 6.5 21h11a1.5 1.5 0 0 0 1.5-1.5v-13A1.5 1.5 0 0 0 17.5 5H15", "M9 12h6M9 16h4"))
private val IcPulse  = icon(arrayOf("M2 12h4l3-8 6 16 3-8h4"))
private val IcChevron = icon(arrayOf("m9 18 6-6-6-6"))
private val IcClock   = icon(arrayOf("M22 12a10 10 0 1 1-20 0 10 10 0 0 1 20 0z", "M12 6v6l4 2"))
private val IcRenew = icon(arrayOf("M3 12a9 9 0 1 0 2.64-6.36L3 8.3", "M3 3.5v4.8h4.8", "M12 7.5V12l3 2"))
private val IcCalendar = icon(arrayOf("M5 4h14a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z", "M16 2v4", "M8 2v4", "M3 10h18"))

// Single-line text that shrinks its font size in 0.5sp steps until it fits the available width.
@Composable
private fun FitText(
    text: String,
    maxSize: TextUnit,
    color: Color,
    fontFamily: FontFamily? = null,
    fontWeight: FontWeight? = null,
) {
    val measurer = rememberTextMeasurer()
    val base = LocalTextStyle.current
    BoxWithConstraints {
        // Both this width and the measured width are in pixels. An unbounded width lets the first
        // size pass at once.
        val maxWidth = constraints.maxWidth
        var size = maxSize.value
        // Each failed try drops the size by 0.5sp, and the loop stops once the size reaches 8sp.
        // For example, text that is too wide at 20sp but fits at 18sp is measured at 20, 19.5, 19,
        // 18.5 and 18. A `maxSize` of 8sp or less skips measuring altogether.
        while (size > 8f) {
            // This style matches the final one except for color, which does not change width, so
            // the measured width predicts the drawn width.
            val style = base.merge(TextStyle(fontSize = size.sp, fontWeight = fontWeight, fontFamily = fontFamily))
            val width = measurer.measure(text, style, softWrap = false, maxLines = 1).size.width
            if (width <= maxWidth) break
            size -= 0.5f
        }
        Text(
            text = text,
            softWrap = false,
            maxLines = 1,
            style = base.merge(TextStyle(
                color = color,
                fontSize = size.sp,
                fontWeight = fontWeight,
                fontFamily = fontFamily,
            )),
        )
    }
}
