/*
 * Renders the body of a report-settings column: read-only picker fields that open separate pickers
 * by setting visibility flags, a text filter field, switches, and a closing hint about the period.
 * All values live in MutableState objects passed in by the caller, so this composable only reads
 * and writes that shared state and keeps no copy of its own. Pressing Enter in the text field
 * passes every setting state to applySettings along with onConfirm and initial. Escape keys are
 * offered first to ReportSettingsEscapeKeyHandler, through a preview handler that runs before the
 * field sees them.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.TextFieldValue

import com.alsafen.desktop.ledger.DesktopCategoryScope
import com.alsafen.desktop.ledger.DesktopReportSettings
import com.alsafen.desktop.theme.textMuted

/**
 * The ColumnScope receiver makes each field stack in the caller's column. textFilter arrives as a
 * plain String separate from textFilterField. Only that plain String reaches applySettings, so the
 * text confirmed is whatever the caller passed in, not a value read from the field here.
 */
@Composable
internal fun ColumnScope.ReportSettingsColumnContent(
  groupingOpts: List<Pair<String, String>>,
  classLabel: String,
  textFilterField: androidx.compose.runtime.MutableState<androidx.compose.ui.text.input.TextFieldValue>,
  onConfirm: (DesktopReportSettings) -> Unit,
  viewKey: androidx.compose.runtime.MutableState<String>,
  grouping: androidx.compose.runtime.MutableState<String>,
  accountIds: androidx.compose.runtime.MutableState<Set<Long>>,
  payeeIds: androidx.compose.runtime.MutableState<Set<Long>>,
  categoryIds: androidx.compose.runtime.MutableState<Set<Long>>,
  projectIds: androidx.compose.runtime.MutableState<Set<Long>>,
  classIds: androidx.compose.runtime.MutableState<Set<Long>>,
  reconcile: androidx.compose.runtime.MutableState<Set<String>>,
  showTransfers: androidx.compose.runtime.MutableState<Boolean>,
  showNoCategory: androidx.compose.runtime.MutableState<Boolean>,
  showZeroBalance: androidx.compose.runtime.MutableState<Boolean>,
  showPaired: androidx.compose.runtime.MutableState<Boolean>,
  showNested: androidx.compose.runtime.MutableState<Boolean>,
  showIncomeInPicker: androidx.compose.runtime.MutableState<Boolean>,
  showExpenseInPicker: androidx.compose.runtime.MutableState<Boolean>,
  convertCurrency: androidx.compose.runtime.MutableState<Boolean>,
  showTotalsOnly: androidx.compose.runtime.MutableState<Boolean>,
  comparePrev: androidx.compose.runtime.MutableState<Boolean>,
  textFilter: String,
  initial: DesktopReportSettings,
  showViewPicker: androidx.compose.runtime.MutableState<Boolean>,
  showGroupingPicker: androidx.compose.runtime.MutableState<Boolean>,
  showAccounts: androidx.compose.runtime.MutableState<Boolean>,
  showPayees: androidx.compose.runtime.MutableState<Boolean>,
  showCategories: androidx.compose.runtime.MutableState<Boolean>,
  showProjects: androidx.compose.runtime.MutableState<Boolean>,
  showClasses: androidx.compose.runtime.MutableState<Boolean>,
  showReconcile: androidx.compose.runtime.MutableState<Boolean>,
) {
  // Recomputed on each recomposition from viewKey, so a choice made in the view picker appears
  // here as soon as the state changes.
  val viewLabel = viewTypeLabel(viewKey.value)
  // This remember has no keys, so the click lambda is built once and keeps the showViewPicker
  // object from the first composition. The other picker lambdas work the same way, so the caller
  // must keep passing the same state objects for clicks to reach them.
  ReadOnlyPickerField(
    label =
      DesktopStrings.t(
        "Вид отчёта",
        "Report view",
      ),
    value = viewLabel,
    onClick = remember { { showViewPicker.value = true } },
  )
  // ── Grouping ──────────────────────────────────────────────────────────────
  val groupLabel = groupingOpts.find { (k, _) -> k == grouping.value }?.second ?: grouping.value
  // groupLabel looks for the pair whose key equals grouping and shows its second element, falling
  // back to the raw key. With options [("month", "Month")], grouping "month" shows "Month", while
  // "week" is not in the list and shows "week" as it is.
  ReadOnlyPickerField(
    label =
      DesktopStrings.t(
        "Группировать по",
        "Group by",
      ),
    value = groupLabel,
    onClick = remember { { showGroupingPicker.value = true } },
  )
  // ── Account picker ────────────────────────────────────────────────────────────
  ReadOnlyPickerField(
    label =
      DesktopStrings.t(
        "Счета",
        "Accounts",
      ),
    value =
      countLabel(
        n = accountIds.value.size,
        whole =
          DesktopStrings.t(
            "Все счета",
            "All accounts",
          ),
      ),
    onClick = remember { { showAccounts.value = true } },
  )
  // ── Payee picker ────────────────────────────────────────────────────────────
  ReadOnlyPickerField(
    label =
      DesktopStrings.t(
        "Контрагенты",
        "Payees",
      ),
    value =
      countLabel(
        n = payeeIds.value.size,
        whole =
          DesktopStrings.t(
            "Все контрагенты",
            "All payees",
          ),
      ),
    onClick = remember { { showPayees.value = true } },
  )
  // Each id-set picker passes countLabel the size of the selected set and the text for the all
  // case; countLabel decides which of the two to display.
  ReadOnlyPickerField(
    label =
      DesktopStrings.t(
        "Категории",
        "Categories",
      ),
    value =
      countLabel(
        n = categoryIds.value.size,
        whole =
          DesktopStrings.t(
            "Все категории",
            "All categories",
          ),
      ),
    onClick = remember { { showCategories.value = true } },
  )
  ReadOnlyPickerField(
    label =
      DesktopStrings.t(
        "Проекты",
        "Projects",
      ),
    value =
      countLabel(
        n = projectIds.value.size,
        whole =
          DesktopStrings.t(
            "Все проекты",
            "All projects",
          ),
      ),
    onClick = remember { { showProjects.value = true } },
  )
  // Unlike the other pickers, the label comes from the caller's classLabel, and the all text is
  // the generic "All" instead of a noun.
  ReadOnlyPickerField(
    label = classLabel,
    value =
      countLabel(
        n = classIds.value.size,
        whole =
          DesktopStrings.t(
            "Все",
            "All",
          ),
      ),
    onClick = remember { { showClasses.value = true } },
  )
  // The count is shown only when one or two entries are selected. An empty set and any set of
  // three or more both fall to "All".
  ReadOnlyPickerField(
    label =
      DesktopStrings.t(
        "Сверка",
        "Reconcile",
      ),
    value =
      if (reconcile.value.size < 3 && reconcile.value.isNotEmpty()) {
        // String plus Int appends the number, so a set such as {"x", "y"} gives "Selected: 2".
        DesktopStrings.t("Выбрано: ", "Selected: ") +
          reconcile.value.size
      } else {
        // Reached both when nothing is selected and when three or more entries are.
        DesktopStrings.t("Все", "All")
      },
    onClick = remember { { showReconcile.value = true } },
  )
  // ── Text fragment ──────────────────────
  OutlinedTextField(
    value = textFilterField.value,
    onValueChange = remember(textFilterField) { { newValue: TextFieldValue -> textFilterField.value = newValue } },
    modifier =
      Modifier
        .fillMaxWidth()
        .onPreviewKeyEvent(
          remember(textFilterField) { ReportSettingsEscapeKeyHandler(textFilterField) },
        ).enterToConfirm(
          true,
          remember(
            onConfirm,
            viewKey,
            grouping,
            accountIds,
            payeeIds,
            categoryIds,
            projectIds,
            classIds,
            reconcile,
            showTransfers,
            showNoCategory,
            showZeroBalance,
            showPaired,
            showNested,
            showIncomeInPicker,
            showExpenseInPicker,
            convertCurrency,
            showTotalsOnly,
            comparePrev,
            textFilter,
            initial,
          ) {
            {
              // The lambda holds the state objects, not their values, so applySettings reads the
              // settings as they are at the moment Enter is pressed. The remember keys rebuild the
              // lambda whenever any of them changes, including textFilter and initial, so the
              // newest plain values are used.
              applySettings(
                onConfirm = onConfirm,
                textFilter = textFilter,
                initial = initial,
                viewKey = viewKey,
                grouping = grouping,
                accountIds = accountIds,
                payeeIds = payeeIds,
                categoryIds = categoryIds,
                projectIds = projectIds,
                classIds = classIds,
                reconcile = reconcile,
                showTransfers = showTransfers,
                showNoCategory = showNoCategory,
                showZeroBalance = showZeroBalance,
                showPaired = showPaired,
                showNested = showNested,
                showIncomeInPicker = showIncomeInPicker,
                showExpenseInPicker = showExpenseInPicker,
                convertCurrency = convertCurrency,
                showTotalsOnly = showTotalsOnly,
                comparePrev = comparePrev,
              )
            }
          },
        ),
    label = { Text(DesktopStrings.t("Фрагмент текста", "Text fragment")) },
    trailingIcon = if (textFilterField.value.text.isNotEmpty()) {
      {
        // Replacing the value with a fresh empty TextFieldValue clears both the text and the
        // selection. Once the text is empty, the next composition drops this icon.
        IconButton(onClick = remember(textFilterField) { { textFilterField.value = TextFieldValue("") } }) {
          Icon(
            Icons.Filled.Close,
            contentDescription = DesktopStrings.t("Очистить", "Clear"),
          )
        }
      }
    } else {
      // A null trailingIcon removes the icon slot entirely while the field is empty.
      null
    },
    singleLine = true,
  )
  // These onCheckedChange lambdas are not remembered, so each composition creates new ones. They
  // write straight into the caller's state, and the change takes effect only when the settings are
  // confirmed through applySettings.
  ToggleRow(
    label =
      DesktopStrings.t(
        "Показывать переводы",
        "Show transfers",
      ),
    checked = showTransfers.value,
    onCheckedChange = { showTransfers.value = it },
  )
  ToggleRow(
    label =
      DesktopStrings.t(
        "Показывать без категории",
        "Show uncategorized",
      ),
    checked = showNoCategory.value,
    onCheckedChange = { showNoCategory.value = it },
  )
  ToggleRow(
    label =
      DesktopStrings.t(
        "Показывать нулевые итоги",
        "Show zero totals",
      ),
    checked = showZeroBalance.value,
    onCheckedChange = { showZeroBalance.value = it },
  )
  // The paired switch is shown only when DesktopCategoryScope.unified is false. showPaired is
  // still passed to applySettings either way, so while the switch is hidden, its last value
  // carries through unchanged.
  if (!DesktopCategoryScope.unified) {
    ToggleRow(
      label =
        DesktopStrings.t(
          "Парные категории сводно",
          "Paired categories combined",
        ),
      checked = showPaired.value,
      onCheckedChange = { showPaired.value = it },
    )
  }
  // Nested categories are always offered, whatever the category scope.
  ToggleRow(
    label =
      DesktopStrings.t(
        "Вложенные категории",
        "Nested categories",
      ),
    checked = showNested.value,
    onCheckedChange = { showNested.value = it },
  )
  // Bound to convertCurrency, which applySettings reads on confirm like every other switch here.
  ToggleRow(
    label =
      DesktopStrings.t(
        "Конвертировать валюты",
        "Convert currencies",
      ),
    checked = convertCurrency.value,
    onCheckedChange = { convertCurrency.value = it },
  )
  // Totals only is a plain switch with no dependency on the other options in this column.
  ToggleRow(
    label =
      DesktopStrings.t(
        "Только итоги",
        "Totals only",
      ),
    checked = showTotalsOnly.value,
    onCheckedChange = { showTotalsOnly.value = it },
  )
  // This is the last switch. showIncomeInPicker and showExpenseInPicker get no switch in this
  // column, yet they are still passed to applySettings, so here they are only read at confirm
  // time.
  ToggleRow(
    label =
      DesktopStrings.t(
        "Сравнить с предыдущим периодом",
        "Compare with previous period",
      ),
    checked = comparePrev.value,
    onCheckedChange = { comparePrev.value = it },
  )
  // ── Period hint ───────────────────────────────────────────────────────
  Text(
    text =
      DesktopStrings.t(
        "Период задаётся стрелками и подписью в шапке отчёта.",
        "The period is set with the arrows and label in the report header.",
      ),
    color = textMuted,
    style = MaterialTheme.typography.bodySmall,
  )
}
