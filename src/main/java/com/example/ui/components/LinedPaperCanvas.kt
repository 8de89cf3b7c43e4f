package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Fills the available space with evenly spaced horizontal ruled lines and,
 * when [marginLineColor] is given, a vertical margin line.
 */
@Composable
fun LinedPaperBackground(
    lineColor: Color,
    lineSpacing: Dp = 32.dp,
    marginLineColor: Color? = null,
    modifier: Modifier = Modifier
) {
    // Remembered so the draw lambda is only recreated when its inputs change
    val drawBackgroundLines = remember<DrawScope.() -> Unit>(lineSpacing, lineColor, marginLineColor) {
        {
            // Example: 32.dp at density 2 gives 64px, so rules fall at y = 64, 128, 192 and stop
            // before h.
            val spacingPx = lineSpacing.toPx()
            val w = size.width
            val h = size.height

            // Starts one spacing below the top, so no rule sits on the top edge. lineSpacing must
            // be positive, or y never passes h.
            var y = spacingPx
            while (y < h) {
                drawLine(
                    color = lineColor,
                    start = Offset(0f, y),
                    end = Offset(w, y),
                    strokeWidth = 1.2f
                )
                y += spacingPx
            }
            
            // Draw a vertical margin line if margin color is specified
            marginLineColor?.let { mColor ->
                val marginXPx = 48.dp.toPx()
                // Drawn after the rules so the margin sits over them. Its 48.dp offset is fixed
                // and ignores lineSpacing.
                drawLine(
                    color = mColor,
                    start = Offset(marginXPx, 0f),
                    end = Offset(marginXPx, h),
                    strokeWidth = 1.2f
                )
            }
        }
    }

    Canvas(
        modifier = modifier.fillMaxSize(),
        onDraw = drawBackgroundLines
    )
}
