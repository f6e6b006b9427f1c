/*
 * Renders the sticky header of one ledger day section as a composable lambda object; its only side
 * effect is writing two state holders shared with whatever shows the date picker.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsafen.desktop.ledger.formatDateHeader
import com.alsafen.desktop.theme.accentGreen

/**
 * Sticky header for a day section in the ledger list. Shows the [formatDateHeader] label centered
 * across the full width. Clicking it opens the date picker preset to that day.
 */
internal class StickyDateHeader(
    private val day: Long,
    private val pickerInitial: MutableState<Long>,
    private val showDatePicker: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        stickyHeader: LazyItemScope,
        it: Int,
    ) {
        // Modifier order puts padding inside clickable, so the 8 dp vertical padding is part of
        // the click target.
        Text(
            text = formatDateHeader(day),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Stores this header's day as the picker's preset, replacing whatever was
                        // set before.
                        pickerInitial.value = day
                        // The picker's visibility is only switched on here; closing it is left to
                        // the flag's other users.
                        showDatePicker.value = true
                    }.padding(vertical = 8.dp),
            color = accentGreen,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
}
