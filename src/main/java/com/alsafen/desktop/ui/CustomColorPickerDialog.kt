/*
 * Shows a modal dialog where the user builds a color from three 0..255 channel sliders or a hex
 * text field, previews it and returns it as a packed ARGB int. The r, g and b states are the
 * single source of truth. The hex field shows either an unparsed text draft or text derived from
 * those channels. Moving a slider clears the draft, and a hex entry that parses overwrites the
 * channels and clears it too. Select reports the color and then dismisses, while the optional
 * palette button reports to both callbacks but does not dismiss.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.ColorHex
import kotlin.math.roundToInt

/**
 * Custom RGB color picker dialog with float sliders + HEX field.
 *
 *  - live color preview box
 *  - three labeled Sliders (R/G/B), 0..255 rounded to whole values
 *  - HEX TextField synced bidirectionally:
 *      * RGB slider moves → HEX updates
 *      * HEX is applied to the RGB sliders only when it parses
 *  - Cancel / Select actions
 *
 * `initialColor` and the returned value are packed ARGB ints.
 * If `onAddToPalette` is provided, an extra "Add to palette" button is shown.
 */
@Composable
fun CustomColorPickerDialog(
    initialColor: Int,
    onDismiss: () -> Unit,
    onColorSelected: (Int) -> Unit,
    onAddToPalette: ((Int) -> Unit)? = null,
) {
    // initialColor only seeds the remembered channel states, and remember has no key here, so a
    // different initialColor passed on a later recomposition does not reset the sliders.
    val initialRgb = ColorHex.fromArgb(initialColor)
    var r by remember { mutableIntStateOf(initialRgb.first) }
    var g by remember { mutableIntStateOf(initialRgb.second) }
    var b by remember { mutableIntStateOf(initialRgb.third) }

    // HEX field tracks draft text separately so the user can type freely;
    // once it parses we promote it into the RGB sliders.
    var hexDraft by remember { mutableStateOf<String?>(null) }

    // R / G / B slider with its label.
    @Composable
    fun channel(
        label: String,
        value: Int,
        tint: Color,
        set: (Int) -> Unit,
    ) {
        Text(
            text = "$label: $value",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
        )
        // The Slider works on 0f..1f, so the channel is divided by 255 and scaled back with
        // rounding; a drag to 0.5f gives 127.5, which roundToInt turns into 128. Clearing hexDraft
        // makes the field show slider-derived hex again and hides the format hint.
        Slider(
            value = value / 255f,
            onValueChange = {
                set((it * 255f).roundToInt())
                hexDraft = null
            },
            colors = SliderDefaults.colors(
                thumbColor = tint,
                activeTrackColor = tint.copy(alpha = 0.7f),
                inactiveTrackColor = tint.copy(alpha = 0.2f),
            ),
        )
    }

    // With no draft, the text is recomputed from the channels on each recomposition, so slider
    // moves show up in the field at once.
    val hexText = hexDraft ?: ColorHex.toHex(r, g, b)

    // This one value drives the preview, the palette button and Select, so all three always match
    // the sliders.
    val currentArgb = ColorHex.toArgb(r, g, b)

    val onSurface = MaterialTheme.colorScheme.onSurface

    Dialog(onDismissRequest = onDismiss) {
        GlassCard(
            modifier = Modifier
                .widthIn(min = 360.dp, max = 440.dp),
        ) {
            ScrollableColumnWithBar(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = DesktopStrings.t("Свой цвет", "Custom color"),
                    color = onSurface,
                    style = MaterialTheme.typography.headlineSmall,
                )

                // Color preview.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(currentArgb))
                        .border(
                            width = 2.dp,
                            color = onSurface.copy(alpha = 0.3f),
                            shape = RoundedCornerShape(12.dp),
                        ),
                )

                // Each setter lambda writes a single channel; the hexDraft reset lives inside
                // channel, so every slider change clears it the same way.
                channel(DesktopStrings.t("Красный", "Red"), r, Color.Red) { r = it }
                channel(DesktopStrings.t("Зелёный", "Green"), g, Color.Green) { g = it }
                channel(DesktopStrings.t("Синий", "Blue"), b, Color.Blue) { b = it }

                // Input is sanitized first. If the sanitized text parses, its three components
                // replace r, g and b and the draft is dropped so the field rerenders from them.
                // Otherwise the channels stay unchanged.
                StableOutlinedTextField(
                    value = hexText,
                    onValueChange = { input ->
                        val sanitized = ColorHex.sanitize(input)
                        val parsed = ColorHex.parse(sanitized)
                        if (parsed != null) {
                            r = parsed.first
                            g = parsed.second
                            b = parsed.third
                            hexDraft = null
                        } else {
                            // The sanitized text, not the raw input, is kept as the draft, so the
                            // field shows what sanitize produced while the user is still typing.
                            hexDraft = sanitized
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = "HEX",
                    singleLine = true,
                )

                // Inline format hint when the hex draft doesn't parse yet —
                // explains *why* the sliders won't follow the text field.
                if (hexDraft != null) {
                    // This hint appears only while a draft exists, which means the last hex edit
                    // did not parse.
                    Text(
                        text = DesktopStrings.t(
                            "Нужно 6 hex-цифр (RRGGBB)",
                            "Enter 6 hex digits (RRGGBB)",
                        ),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                    )
                }

                if (onAddToPalette != null) {
                    // Calls onAddToPalette and then onColorSelected with the same value. Unlike
                    // Select, it never calls onDismiss, so closing the dialog is left to the
                    // caller.
                    TextButton(
                        onClick = {
                            onAddToPalette(currentArgb)
                            onColorSelected(currentArgb)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(DesktopStrings.t("Сохранить в палитру", "Add to palette"))
                    }
                }

                GlassDialogFooter(onDismiss = onDismiss) {
                    // onColorSelected runs before onDismiss, so the caller receives the chosen
                    // color before the close callback.
                    Button(
                        onClick = {
                            onColorSelected(currentArgb)
                            onDismiss()
                        },
                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                            containerColor = com.alsafen.desktop.theme.accentGreen
                        )
                    ) { Text(DesktopStrings.t("Выбрать", "Select")) }
                }
            }
        }
    }
}
