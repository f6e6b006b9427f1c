/*
 * Draws bar and pie charts for the desktop screens and keeps no state of its own. The bar chart
 * builds its bars from layout weights and fractional widths or heights, each scaled against the
 * largest magnitude in the data. The pie chart paints arcs on a Canvas and maps a tap back to a
 * slice by recomputing the same sweeps and radius it drew with. A clicked item goes to the
 * caller's callback. The pie's label mode also belongs to the caller, which receives the new mode
 * through onToggleLabelMode and passes it back in. Slice colours cycle through one fixed palette
 * by index, so each arc and its legend swatch always match.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsafen.desktop.theme.textMuted
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Bar chart of [data]: horizontal rows (label, bar, value) or vertical columns over a zero line, so
 * negative values hang below it. Bars take each item's colour and length in proportion to the largest
 * value; a click hands the item to [onBarClick].
 */
@Composable
fun DesktopBarChart(
    data: List<DesktopBarItem>,
    modifier: Modifier = Modifier,
    horizontal: Boolean = false,
    barHeight: Dp = 24.dp,
    showValues: Boolean = true,
    formatValue: (Double) -> String = { "%.2f".format(it) },
    onBarClick: ((DesktopBarItem) -> Unit)? = null,
) {
    // Adds clickable only when a handler exists, so without onBarClick the rows and columns take
    // no clicks at all.
    fun Modifier.click(item: DesktopBarItem) = if (onBarClick != null) clickable { onBarClick(item) } else this
    if (horizontal) {
        // Largest magnitude, with 1.0 when the list is empty or all zero so the division below
        // never hits zero. For example, values 50 and -200 give 200, and the 50 bar fills a
        // quarter of the track.
        val maxAbs = data.maxOfOrNull { abs(it.value) }?.takeIf { it > 0.0 } ?: 1.0
        Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            data.forEach { item ->
                Row(Modifier.fillMaxWidth().click(item), verticalAlignment = Alignment.CenterVertically) {
                    Text(item.label, Modifier.width(160.dp).padding(end = 8.dp), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Box(Modifier.weight(1f).height(barHeight)) {
                        // The fraction is clamped to 0.005..1, so a zero value still shows a
                        // sliver instead of vanishing.
                        Box(
                            Modifier.fillMaxWidth((abs(item.value) / maxAbs).toFloat().coerceIn(0.005f, 1f)).fillMaxHeight()
                                .clip(RoundedCornerShape(4.dp)).background(item.color),
                        )
                    }
                    if (showValues) Text(formatValue(item.value), Modifier.padding(start = 8.dp), fontSize = 12.sp)
                }
            }
        }
        // The horizontal layout is complete here; the column layout below runs only when
        // horizontal is false.
        return
    }
    // maxPos is the tallest positive value and maxNeg the deepest negative one, each 0 when there
    // is none. For example, values 30, -10 and 20 give maxPos 30, maxNeg 10 and span 40.
    val maxPos = data.maxOfOrNull { it.value.coerceAtLeast(0.0) } ?: 0.0
    val maxNeg = data.maxOfOrNull { (-it.value).coerceAtLeast(0.0) } ?: 0.0
    // span splits the 220 dp plot between the areas above and below zero. In the example the upper
    // area gets weight 0.75 and the lower 0.25, so the zero line sits three quarters of the way
    // down. The 1.0 fallback only guards the division, since neither area is drawn when both
    // maxima are 0.
    val span = (maxPos + maxNeg).takeIf { it > 0.0 } ?: 1.0
    Column(modifier) {
        // Each item gets an equal-weight column with 4 dp gaps, the same layout ChartLabelRow
        // uses, so the values and labels line up under their bars.
        Row(Modifier.fillMaxWidth().height(220.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            data.forEach { item ->
                Column(Modifier.weight(1f).fillMaxHeight().click(item), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The area exists only when some value is positive, which keeps its weight
                    // above zero; Compose rejects a weight of zero.
                    if (maxPos > 0.0) {
                        // Bottom alignment makes positive bars grow upward from the zero line.
                        Box(Modifier.fillMaxWidth().weight((maxPos / span).toFloat()), contentAlignment = Alignment.BottomCenter) {
                            if (item.value > 0.0) {
                                // Height is value / maxPos of the upper area, so 20 out of 30
                                // fills two thirds. Width 0.7 leaves a gap between neighbouring
                                // bars.
                                Box(Modifier.fillMaxWidth(0.7f).fillMaxHeight((item.value / maxPos).toFloat()).background(item.color))
                            }
                        }
                    }
                    if (maxNeg > 0.0) {
                        // Top alignment makes negative bars hang down from the zero line.
                        Box(Modifier.fillMaxWidth().weight((maxNeg / span).toFloat()), contentAlignment = Alignment.TopCenter) {
                            if (item.value < 0.0) {
                                // The magnitude is scaled by maxNeg, so -10 with maxNeg 10 fills
                                // the whole lower area.
                                Box(Modifier.fillMaxWidth(0.7f).fillMaxHeight((-item.value / maxNeg).toFloat()).background(item.color))
                            }
                        }
                    }
                }
            }
        }
        // The formatted values row sits above the labels row, and both align to the columns.
        if (showValues) ChartLabelRow(data.map { formatValue(it.value) })
        ChartLabelRow(data.map { it.label })
    }
}

/**
 * Lays out one row of centred, single-line muted texts, using the same weight(1f) and 4 dp spacing
 * as the bar columns so that each text sits under its bar. Long texts end in an ellipsis.
 */
@Composable
private fun ChartLabelRow(texts: List<String>) {
    Row(Modifier.fillMaxWidth().padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        texts.forEach {
            Text(it, Modifier.weight(1f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center, color = textMuted)
        }
    }
}

/** Colours of the pie slices, in slice order (repeating). */
private val PieColors = listOf(
    Color(0xFF4CAF50), Color(0xFF64B5F6), Color(0xFFFF9800), Color(0xFFF44336), Color(0xFFAB47BC),
    Color(0xFF26C6DA), Color(0xFFFFEE58), Color(0xFF8D6E63), Color(0xFFEC407A), Color(0xFF9CCC65),
)

/**
 * Pie chart of [slices] (their percents), with the labels in a legend under the chart
 * ([PieLabelMode.LEGEND]) or around the circle ([PieLabelMode.AROUND]); a button switches the mode. A
 * click on a slice or its legend row hands the slice to [onSliceClick].
 */
@Composable
fun DesktopPieChart(
    slices: List<DesktopPieSlice>,
    labelMode: PieLabelMode,
    onToggleLabelMode: (PieLabelMode) -> Unit,
    onSliceClick: (DesktopPieSlice) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The total falls back to 1.0 when it is zero or less, so an empty or all-zero list yields
    // zero sweeps instead of NaN. For example, amounts 30 and 10 give sweeps of 270° and 90°.
    val total = slices.sumOf { it.amount }.takeIf { it > 0.0 } ?: 1.0
    val sweeps = slices.map { (it.amount / total * 360.0).toFloat() }
    // The measurer is kept across recompositions and used inside the draw block to lay out the
    // labels around the pie.
    val measurer = rememberTextMeasurer()
    // The colour is read during composition because the draw block cannot read MaterialTheme.
    val labelColor = MaterialTheme.colorScheme.onSurface
    val around = labelMode == PieLabelMode.AROUND
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // The button offers the other mode. The chart switches only when the caller passes that
        // mode back in as labelMode.
        TextButton(onClick = { onToggleLabelMode(if (around) PieLabelMode.LEGEND else PieLabelMode.AROUND) }) {
            Text(if (around) DesktopStrings.t("Подписи в легенде", "Labels in legend") else DesktopStrings.t("Подписи вокруг", "Labels around"))
        }
        Canvas(
            Modifier.fillMaxWidth().height(if (around) 360.dp else 280.dp).pointerInput(slices, around) {
                detectTapGestures { p ->
                    val c = Offset(size.width / 2f, size.height / 2f)
                    // This uses the same radius formula as the drawing, so the hit area matches
                    // the drawn circle.
                    val r = pieRadius(size.width.toFloat(), size.height.toFloat(), around)
                    val dx = p.x - c.x
                    val dy = p.y - c.y
                    // Taps outside the circle are ignored.
                    if (sqrt(dx * dx + dy * dy) > r) return@detectTapGestures
                    // Angles run clockwise from 12 o'clock, as the slices are drawn.
                    val angle = (Math.toDegrees(atan2(dy, dx).toDouble()).toFloat() + 90f + 360f) % 360f
                    // Walks the slices adding up start angles, and slice i owns the range [start,
                    // start + s). For example, with sweeps 270 and 90, a tap straight left of the
                    // centre gives atan2 = 180°, shifted to 270°. That misses [0, 270) and lands
                    // in the second slice.
                    var start = 0f
                    sweeps.forEachIndexed { i, s ->
                        if (angle >= start && angle < start + s) { onSliceClick(slices[i]); return@detectTapGestures }
                        start += s
                    }
                }
            },
        ) {
            // The same radius is used by the hit test above.
            val r = pieRadius(size.width, size.height, around)
            val c = center
            // drawArc measures angles clockwise from 3 o'clock, so starting at -90 puts the first
            // slice at 12 o'clock, matching the +90 shift in the hit test.
            var start = -90f
            sweeps.forEachIndexed { i, s ->
                drawArc(PieColors[i % PieColors.size], start, s, useCenter = true, topLeft = Offset(c.x - r, c.y - r), size = Size(r * 2, r * 2))
                // Slices with a zero sweep get no outer label.
                if (around && s > 0f) {
                    // The label is anchored on the slice's middle angle, 14 dp beyond the rim.
                    val mid = Math.toRadians((start + s / 2f).toDouble())
                    val layout = measurer.measure(slices[i].legendLabel, TextStyle(fontSize = 11.sp, color = labelColor))
                    val lx = c.x + (r + 14.dp.toPx()) * cos(mid).toFloat()
                    val ly = c.y + (r + 14.dp.toPx()) * sin(mid).toFloat()
                    // Labels on the left half end at the anchor, on the right half start at it.
                    val x = if (cos(mid) < 0) lx - layout.size.width else lx
                    // The text is centred vertically on the anchor point.
                    drawText(layout, topLeft = Offset(x, ly - layout.size.height / 2f))
                }
                start += s
            }
        }
        // The legend appears only in LEGEND mode. Its rows call the same onSliceClick as a tap on
        // the arc.
        if (!around) {
            Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                slices.forEachIndexed { i, slice ->
                    Row(Modifier.clickable { onSliceClick(slice) }, verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(12.dp).clip(CircleShape).background(PieColors[i % PieColors.size]))
                        Spacer(Modifier.width(8.dp))
                        Text(slice.legendLabel, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

/** Radius of the pie: smaller when the labels go around it, so they fit. */
private fun pieRadius(w: Float, h: Float, around: Boolean): Float = min(w, h) / 2f * (if (around) 0.6f else 0.9f)
