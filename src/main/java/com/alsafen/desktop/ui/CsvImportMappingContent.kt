/*
 * Renders the CSV column-mapping step of an import dialog as a composable object. It shows a
 * title, a summary of the preview, a label for any detected preset, a scrollable mapping list and
 * a footer. The mapping and the currently picked key live in MutableState holders owned by the
 * caller. Edits made through ImportMappingColumns are therefore visible to
 * ImportMappingFooterAction, which receives the same mapping state together with mappingValid and
 * onConfirm.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alsafen.desktop.ledger.CsvColumnMapping
import com.alsafen.desktop.ledger.CsvImportPreset
import com.alsafen.desktop.ledger.CsvPreview
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.textMuted

/**
 * Implements a composable function type, so an instance can be passed wherever a parameterless
 * composable slot is expected. Every input is fixed at construction except the two MutableState
 * holders, whose changes recompose whatever reads them.
 */
internal class CsvImportMappingContent(
    private val preview: CsvPreview,
    private val onDismiss: () -> Unit,
    private val typeLabel: String,
    private val chequeLabel: String,
    private val currencyLabel: String,
    private val dateFormatLabel: String,
    private val mapping: MutableState<CsvColumnMapping>,
    private val columnOptions: List<Pair<Int, String>>,
    private val pickingKey: MutableState<String?>,
    private val mappingValid: Boolean,
    private val onConfirm: (CsvColumnMapping) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
            // The outer column is capped at 560 dp so the dialog does not grow with the number of
            // CSV columns; extra rows are left to the inner scroll area.
            Column(
            modifier = Modifier
                .padding(16.dp)
                .heightIn(max = 560.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                DesktopStrings.t("Сопоставление колонок", "Column mapping"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Shows the estimated data row count from the preview and the header count, e.g. an
            // estimate of 120 and 6 headers give "Data rows: 120, columns: 6.".
            Text(
                DesktopStrings.t(
                    "Строк данных: ${preview.totalDataRowsEstimate}, колонок: ${preview.headers.size}. " +
                        "Обязательны счёт, дата и сумма.",
                    "Data rows: ${preview.totalDataRowsEstimate}, columns: ${preview.headers.size}. " +
                        "Account, date and amount are required.",
                ),
                style = MaterialTheme.typography.bodySmall,
                color = textMuted,
            )
            // Only a recognised preset gets a green label, and a null detection shows nothing;
            // each branch passes a Russian and an English string to DesktopStrings.t.
            when (preview.detectedPreset) {
                CsvImportPreset.ANMONEY ->
                    Text(
                        DesktopStrings.t("Пресет: AnMoney", "Preset: AnMoney"),
                        fontSize = 13.sp,
                        color = accentGreen,
                    )

                CsvImportPreset.ZENMONEY ->
                    Text(
                        DesktopStrings.t("Пресет: Дзен-мани", "Preset: Zenmoney"),
                        fontSize = 13.sp,
                        color = accentGreen,
                    )

                CsvImportPreset.COINKEEPER ->
                    Text(
                        DesktopStrings.t("Пресет: CoinKeeper", "Preset: CoinKeeper"),
                        fontSize = 13.sp,
                        color = accentGreen,
                    )

                null -> Unit
            }
            // weight(1f, fill = false) lets the list take at most the space left after the texts
            // above and the footer, and never more than 360 dp, so the footer stays on screen even
            // with many columns.
            ScrollableColumnWithBar(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .heightIn(max = 360.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                ImportMappingColumns(
                    typeLabel = typeLabel,
                    chequeLabel = chequeLabel,
                    currencyLabel = currencyLabel,
                    dateFormatLabel = dateFormatLabel,
                    preview = preview,
                    mapping = mapping,
                    columnOptions = columnOptions,
                    pickingKey = pickingKey,
                )
            }
            // The footer action gets the same mapping state the list edits, so it sees the latest
            // choices without any extra wiring.
            GlassDialogFooter(
                onDismiss = onDismiss,
                content = {
                    ImportMappingFooterAction(
                        mappingValid = mappingValid,
                        onConfirm = onConfirm,
                        mapping = mapping,
                    )
                },
            )
        }
    }
}
