/*
 * Shows a dialog that previews an image attachment re-encoded as JPEG and lets the user choose how
 * much to shrink it before adding it. A first effect reads the source dimensions on the IO
 * dispatcher and sets the slider to a default edge. A second effect is keyed on the settings
 * derived from the slider position. It waits briefly, re-encodes the image and publishes the
 * bytes. Shared state (busy, loadError, previewBytes, previewRevision) drives the spinner, preview
 * image, size labels and the Add button. That button passes the encoded bytes and a .jpg display
 * name to onConfirm.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.alsafen.desktop.ledger.DesktopAttachmentOptimizer
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.textMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
internal fun AttachmentCompressPreviewDialog(
    sourceBytes: ByteArray,
    sourceName: String,
    onDismiss: () -> Unit,
    onConfirm: (bytes: ByteArray, displayName: String) -> Unit,
) {
    // Both edge values start at 2560 and are used until the first effect replaces them with values
    // derived from the real image bounds.
    var originalLongest by remember { mutableIntStateOf(2560) }
    var sliderEdge by remember { mutableFloatStateOf(2560f) }
    var previewBytes by remember { mutableStateOf<ByteArray?>(null) }
    var busy by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf(false) }
    // Incremented after each non-null encode and used as a key, with previewBytes, for the result
    // label and the decoded bitmap.
    var previewRevision by remember { mutableIntStateOf(0) }

    // Keyed only on sourceBytes, so it reruns just when a different image is passed in. If the
    // bounds cannot be read, it sets loadError and stops. That hides the slider, disables Add and
    // makes the encoding effect return at once.
    LaunchedEffect(sourceBytes) {
        busy = true
        loadError = false
        previewBytes = null
        val bounds = withContext(Dispatchers.IO) {
            DesktopAttachmentOptimizer.readBounds(sourceBytes)
        }
        if (bounds == null) {
            loadError = true
            busy = false
            return@LaunchedEffect
        }
        // The longest side of the image drives every later calculation; for example, bounds of
        // 4000 by 3000 give 4000.
        originalLongest = maxOf(bounds.first, bounds.second)
        sliderEdge = DesktopAttachmentOptimizer.defaultSliderEdge(originalLongest)
        busy = false
    }

    // Rebuilt on every recomposition from the slider value truncated to an int. Only its
    // maxLongEdge and quality are effect keys, so slider moves that change neither do not restart
    // encoding.
    val settings = DesktopAttachmentOptimizer.settingsForEdge(sliderEdge.toInt(), originalLongest)

    // A key change cancels the running coroutine, including one still in the 180 ms delay. So
    // while the slider is dragged, only a setting held for 180 ms reaches optimizeJpeg.
    LaunchedEffect(sourceBytes, settings.maxLongEdge, settings.quality, originalLongest, loadError) {
        if (loadError || originalLongest <= 0) return@LaunchedEffect
        busy = true
        // Debounce slider movement before re-encoding.
        delay(180)
        val out = withContext(Dispatchers.IO) {
            DesktopAttachmentOptimizer.optimizeJpeg(
                sourceBytes,
                settings.maxLongEdge,
                settings.quality,
            )
        }
        // A null result clears the preview, which leaves the placeholder shown and the Add button
        // disabled.
        previewBytes = out
        if (out != null) previewRevision++
        busy = false
    }

    // Computed once per source image, because sourceBytes is the only key.
    val originalLabel = remember(sourceBytes) { formatAttachmentMeta(sourceBytes) }
    val resultLabel = remember(previewRevision, previewBytes) {
        previewBytes?.let { formatAttachmentMeta(it) } ?: "…"
    }

    val previewBitmap = remember(previewRevision, previewBytes) {
        previewBytes?.let { decodeImageBitmap(it) }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        GlassCard(Modifier.widthIn(min = 420.dp, max = 720.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(DesktopStrings.t("Размер фото", "Photo size"), style = MaterialTheme.typography.titleLarge)
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 220.dp, max = 360.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    // A read error takes precedence over any bitmap; without either, an ellipsis
                    // stands in until the first encode finishes.
                    when {
                        loadError ->
                            Text(
                                DesktopStrings.t("Не удалось прочитать фото", "Could not read the photo"),
                                color = Color(0xFFFF8A80),
                            )
                        previewBitmap != null ->
                            Image(
                                bitmap = previewBitmap,
                                contentDescription = null,
                                modifier = Modifier.fillMaxWidth().padding(8.dp),
                                contentScale = ContentScale.Fit,
                            )
                        else -> Text("…", color = textMuted)
                    }
                    // Drawn in the same centred Box, so the spinner overlays the current preview
                    // while bounds are read or a new encode runs.
                    if (busy && !loadError) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(36.dp),
                            color = accentGreen,
                            strokeWidth = 3.dp,
                        )
                    }
                }
                Text(
                    DesktopStrings.t("Исходный файл: $originalLabel", "Original: $originalLabel"),
                    color = textMuted,
                    fontSize = 13.sp,
                )
                Text(
                    DesktopStrings.t("Результат: $resultLabel", "Result: $resultLabel"),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    DesktopStrings.t(
                        "Влево — меньше файл, вправо — больше деталей",
                        "Left — smaller file, right — more detail",
                    ),
                    color = textMuted,
                    fontSize = 12.sp,
                )
                if (!loadError) {
                    // The range depends on originalLongest, and the thumb value is coerced into it
                    // because sliderEdge can hold a value outside that range, such as the initial
                    // 2560.
                    val range = DesktopAttachmentOptimizer.sliderRange(originalLongest)
                    Slider(
                        value = sliderEdge.coerceIn(range.start, range.endInclusive),
                        onValueChange = { sliderEdge = it },
                        valueRange = range,
                        colors = SliderDefaults.colors(
                            thumbColor = accentGreen,
                            activeTrackColor = accentGreen,
                        ),
                    )
                }
                GlassDialogFooter(onDismiss = onDismiss) {
                    // Enabled only when encoded bytes exist and no read or encode is running. The
                    // name keeps everything before the last dot, or the whole name if there is
                    // none, and falls back to photo when that is blank. For example, IMG_01.png
                    // becomes IMG_01.jpg and .png becomes photo.jpg.
                    Button(
                        enabled = previewBytes != null && !busy && !loadError,
                        onClick = {
                            val bytes = previewBytes ?: return@Button
                            val baseName = sourceName.substringBeforeLast('.', sourceName)
                                .ifBlank { "photo" }
                            onConfirm(bytes, "$baseName.jpg")
                        },
                    ) { Text(DesktopStrings.t("Добавить", "Add")) }
                }
            }
        }
    }
}
