/*
 * Builds the CSV import mapping form: one row per ledger field shows the source column bound to
 * it, followed by a short preview of the file's sample rows. Tapping a row only writes that
 * field's key string into pickingKey. Changing the mapping is left to whatever code observes that
 * state, and this composable only reads mapping.value. Each bound column index is turned into its
 * display name through columnLabel, looked up in columnOptions.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.alsafen.desktop.ledger.CsvColumnMapping
import com.alsafen.desktop.ledger.CsvPreview
import com.alsafen.desktop.theme.TextMuted

@Composable
internal fun ColumnScope.ImportMappingColumns(
    typeLabel: String,
    chequeLabel: String,
    currencyLabel: String,
    dateFormatLabel: String,
    preview: CsvPreview,
    mapping: MutableState<CsvColumnMapping>,
    columnOptions: List<Pair<Int, String>>,
    pickingKey: MutableState<String?>,
) {
    // Each row opens the column picker for its mapping key.
    MappingRow(DesktopStrings.account() + " *", columnLabel(columnOptions, mapping.value.accountCol)) { pickingKey.value = "account" }
    MappingRow(DesktopStrings.date() + " *", columnLabel(columnOptions, mapping.value.dateCol)) { pickingKey.value = "date" }
    MappingRow(DesktopStrings.amount() + " *", columnLabel(columnOptions, mapping.value.amountCol)) { pickingKey.value = "amount" }
    MappingRow(typeLabel, columnLabel(columnOptions, mapping.value.typeCol)) { pickingKey.value = "type" }
    MappingRow(DesktopStrings.category(), columnLabel(columnOptions, mapping.value.categoryCol)) { pickingKey.value = "category" }
    MappingRow(DesktopStrings.payee(), columnLabel(columnOptions, mapping.value.payeeCol)) { pickingKey.value = "payee" }
    MappingRow(DesktopStrings.project(), columnLabel(columnOptions, mapping.value.projectCol)) { pickingKey.value = "project" }
    // The key here is "class" rather than the field name, so any code reading pickingKey has to
    // match this exact string.
    MappingRow(DesktopUiPrefs.classificationLabel(), columnLabel(columnOptions, mapping.value.classificationCol)) { pickingKey.value = "class" }
    MappingRow(chequeLabel, columnLabel(columnOptions, mapping.value.chequeCol)) { pickingKey.value = "cheque" }
    MappingRow(DesktopStrings.note(), columnLabel(columnOptions, mapping.value.noteCol)) { pickingKey.value = "note" }
    MappingRow(currencyLabel, columnLabel(columnOptions, mapping.value.currencyCol)) { pickingKey.value = "currency" }
    // The date format row shows mapping.value.datePattern as text directly, because it holds a
    // pattern rather than a column index and so cannot go through columnLabel.
    MappingRow(dateFormatLabel, mapping.value.datePattern) { pickingKey.value = "datePattern" }
    // When the preview has no sample rows, the heading is skipped along with the rows.
    if (preview.sampleRows.isNotEmpty()) {
        Text(
            DesktopStrings.t("Пример строк:", "Sample rows:"),
            fontWeight = FontWeight.Medium,
        )
        // Only the first two rows are shown, each cut to its first six cells and joined by " · ".
        // For example, a nine-cell row displays cells one to six.
        preview.sampleRows.take(2).forEach { row ->
            Text(
                row.take(6).joinToString(" · "),
                color = TextMuted,
                fontSize = 12.sp,
            )
        }
    }
}

/** Label of column [col] among [columnOptions]; an unmapped or unknown column shows "—". */
internal fun columnLabel(columnOptions: List<Pair<Int, String>>, col: Int?): String =
    columnOptions.firstOrNull { it.first == col }?.second ?: "—"
