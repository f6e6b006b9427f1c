package com.alsafen.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Both gradient directions below reuse these three stops.
 */
private val BudgetGreen = Color(0xFF4CAF50)
private val BudgetYellow = Color(0xFFFFA500)
private val BudgetRed = Color(0xFFF44336)

@Composable
private fun BudgetBarHeader(
    percentLabel: String,
    diffLabel: String,
    amountColor: Color,
    progress: Float,
    isIncome: Boolean,
    dayProgress: Float,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = percentLabel,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                fontSize = 14.sp,
            )
            Text(
                text = diffLabel,
                color = amountColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(4.dp))
        BudgetGradientBar(
            progress = progress,
            isIncome = isIncome,
            dayProgress = dayProgress,
            modifier = Modifier.fillMaxWidth().height(14.dp),
        )
    }
}

@Composable
private fun BudgetGradientBar(
    progress: Float,
    isIncome: Boolean,
    dayProgress: Float,
    modifier: Modifier = Modifier,
) {
    // Read outside Canvas because MaterialTheme is only reachable from composable scope, not from
    // the draw lambda.
    val trackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f)
    val indicatorColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
    // Income goals run from red to green, spending budgets from green to red
    val gradientColors = if (isIncome) {
        listOf(BudgetRed, BudgetYellow, BudgetGreen)
    } else {
        listOf(BudgetGreen, BudgetYellow, BudgetRed)
    }

    Canvas(modifier = modifier) {
        val h = size.height.toFloat()
        val w = size.width.toFloat()
        val barHeight = 8.dp.toPx()
        // Centers the 8dp bar vertically. In the 14dp-high canvas from BudgetBarHeader this leaves
        // 3dp above and below.
        val topOffset = (h - barHeight) / 2

        // Draw background track
        drawRoundRect(
            color = trackColor,
            topLeft = Offset(0f, topOffset),
            size = androidx.compose.ui.geometry.Size(w, barHeight),
            cornerRadius = CornerRadius(4f),
        )

        // Draw mapped gradient
        val barPath = androidx.compose.ui.graphics.Path().apply {
            // Right edge is w * progress, so progress acts as a fraction of the width: 0.5 on a
            // 300px canvas fills to 150px, and 0 leaves an empty path.
            addRoundRect(
                androidx.compose.ui.geometry.RoundRect(
                    left = 0f,
                    top = topOffset,
                    right = w * progress,
                    bottom = topOffset + barHeight,
                    cornerRadius = CornerRadius(
                        x = 4f,
                        y = 4f,
                    ),
                ),
            )
        }
        // The filled rect has square corners, so clipping it to the rounded path gives the fill
        // the same 4px corners as the track.
        clipPath(barPath) {
            drawRect(
                brush = Brush.horizontalGradient(colors = gradientColors),
                topLeft = Offset(0f, topOffset),
                size = androidx.compose.ui.geometry.Size(w * progress, barHeight),
            )
        }

        // Draw day progress line
        val lineX = w * dayProgress
        // The line reaches 2dp past the bar on each side, so it still fits inside the 3dp margin
        // that topOffset leaves.
        drawLine(
            color = indicatorColor,
            start = Offset(lineX, topOffset - 2.dp.toPx()),
            end = Offset(lineX, topOffset + barHeight + 2.dp.toPx()),
            strokeWidth = 2.dp.toPx(),
        )
    }
}
