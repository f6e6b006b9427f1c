/*
 * Renders the body of the parse template editor and a test action that runs a draft template
 * against a pasted SMS sample. Every value lives in a MutableState owned by the caller, read and
 * written here through property delegates, so edits reach the caller at once and saving stays with
 * the caller. The bank, preset and operation-type choosers are not opened here: each one only sets
 * pickState to "profile", "preset" or "type" for the caller to act on. The Test button asks
 * buildDraft for a template, passes it with the sample to DesktopParseTemplateTester.test, and
 * stores a summary or an error text in testResultState, which is shown at the bottom.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.alsafen.desktop.ledger.DesktopBankProfileRef
import com.alsafen.desktop.ledger.DesktopParseTemplate
import com.alsafen.desktop.ledger.DesktopParseTemplatePresets
import com.alsafen.desktop.ledger.DesktopParseTemplateTester
import com.alsafen.desktop.ledger.TxCardFormat
import com.alsafen.desktop.theme.textMuted

/** Scrollable body of the parse template editor; [buildDraft] returns null when the form is incomplete. */
@Composable
internal fun ColumnScope.ParseTemplateEditorFields(
    nameFocus: FocusRequester,
    nameState: MutableState<TextFieldValue>,
    amountRegexState: MutableState<String>,
    incomeKwState: MutableState<String>,
    expenseKwState: MutableState<String>,
    merchantRegexState: MutableState<String>,
    cardRegexState: MutableState<String>,
    mustContainState: MutableState<String>,
    ignoreIfState: MutableState<String>,
    requireBalanceState: MutableState<Boolean>,
    profileIdState: MutableState<String?>,
    typeRuleState: MutableState<String>,
    profiles: List<DesktopBankProfileRef>,
    pickState: MutableState<String?>,
    sampleState: MutableState<String>,
    testResultState: MutableState<String?>,
    buildDraft: () -> DesktopParseTemplate?,
) {
        // Delegating to the passed states means that assigning these locals writes straight into
        // the caller's state, so the caller recomposes with the new values.
        var name by nameState
        var amountRegex by amountRegexState
        var incomeKw by incomeKwState
        var expenseKw by expenseKwState
        var merchantRegex by merchantRegexState
        var cardRegex by cardRegexState
        var mustContain by mustContainState
        var ignoreIf by ignoreIfState
        var requireBalance by requireBalanceState
        // The bank and the type rule are only read here. They change when the caller handles the
        // matching pickState value, not through any field in this form.
        val profileId by profileIdState
        val typeRule by typeRuleState
        var pick by pickState
        var sample by sampleState
        var test by testResultState
        OutlinedTextField(
            value            = name,
            onValueChange    = { name = it },
            modifier         = Modifier.fillMaxWidth().focusRequester(nameFocus),
            label            = { Text(DesktopStrings.t("Название шаблона", "Template name")) },
            singleLine       = true,
        )

        // Tapping the field only records which chooser is wanted. With no bank chosen, the null
        // profileId gives an empty display value.
        ReadOnlyPickerField(
            label = DesktopStrings.bank(),
            value = profileId?.let { profileLabel(profiles, it) }.orEmpty(),
            onPick = { pick = "profile" },
        )
        // A null profileId skips the preset lookup, and orEmpty turns that into an empty list, so
        // the preset button cannot appear before a bank is chosen.
        val presets = profileId?.let(DesktopParseTemplatePresets::forProfile).orEmpty()
        if (presets.isNotEmpty()) {
            OutlinedButton(
                onClick = { pick = "preset" },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The labels are joined with joinToString's default ", " separator. For example,
                // two presets labelled A and B give "Fill with phrasing: A, B". The text is kept
                // to one line and ends in an ellipsis when it is too long.
                Text(
                    DesktopStrings.t(
                        "Заполнить формулировками: ${presets.joinToString { it.label }}",
                        "Fill with phrasing: ${presets.joinToString { it.label }}",
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Editing the sample clears the previous test result, so a result is never shown beside a
        // sample it was not computed from.
        OutlinedTextField(
            value            = sample,
            onValueChange    = { sample = it; test = null },
            modifier         = Modifier.fillMaxWidth(),
            label            = { Text(DesktopStrings.smsSample()) },
            minLines         = 2,
            maxLines         = 6,
        )

        OutlinedTextField(
            value            = amountRegex,
            onValueChange    = { amountRegex = it },
            modifier         = Modifier.fillMaxWidth(),
            label            = { Text(DesktopStrings.amountRegex()) },
            supportingText   = { Text(DesktopStrings.amountRegexSupport()) },
            singleLine       = true,
        )

        // The shown label comes from typeRuleLabel for the current rule string. Picking sets
        // pickState to "type", and the caller decides the new rule.
        ReadOnlyPickerField(
            label = DesktopStrings.t("Тип операции", "Transaction type"),
            value = typeRuleLabel(typeRule),
            onPick = { pick = "type" },
        )
        // The keyword fields appear only for the KEYWORDS and AUTO rules. Under any other rule
        // they are hidden, but their state keeps its text, so buildDraft can still read it.
        if (typeRule == "KEYWORDS" || typeRule == "AUTO") {
            OutlinedTextField(
                value         = incomeKw,
                onValueChange = { incomeKw = it },
                modifier      = Modifier.fillMaxWidth(),
                label         = { Text(DesktopStrings.incomeKeywords()) },
            )
            OutlinedTextField(
                value         = expenseKw,
                onValueChange = { expenseKw = it },
                modifier      = Modifier.fillMaxWidth(),
                label         = { Text(DesktopStrings.expenseKeywords()) },
            )
        }

        OutlinedTextField(
            value            = merchantRegex,
            onValueChange    = { merchantRegex = it },
            modifier         = Modifier.fillMaxWidth(),
            label            = { Text(DesktopStrings.merchantRegexOptional()) },
            singleLine       = true,
        )

        OutlinedTextField(
            value            = cardRegex,
            onValueChange    = { cardRegex = it },
            modifier         = Modifier.fillMaxWidth(),
            label            = { Text(DesktopStrings.t("Шаблон последних цифр карты", "Card last-digits regex")) },
            singleLine       = true,
        )

        OutlinedTextField(
            value         = mustContain,
            onValueChange = { mustContain = it },
            modifier      = Modifier.fillMaxWidth(),
            label         = { Text(DesktopStrings.t("Только если СМС содержит", "Only if SMS contains")) },
            singleLine    = true,
        )
        OutlinedTextField(
            value         = ignoreIf,
            onValueChange = { ignoreIf = it },
            modifier      = Modifier.fillMaxWidth(),
            label         = { Text(DesktopStrings.t("Пропускать, если содержит", "Skip if contains")) },
        )

        // The whole row toggles the flag when clicked, so the label text is a click target as well
        // as the checkbox.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { requireBalance = !requireBalance },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox sets the flag to the value it reports rather than flipping it, so it
            // stays in step with the row's toggle.
            Checkbox(checked = requireBalance, onCheckedChange = { requireBalance = it })
            Text(DesktopStrings.t(
                "Создавать черновик, только если указан остаток",
                "Create a draft only if the balance is shown",
            ))
        }

        // The draft is built from the current states on each press. If buildDraft returns null or
        // the sample is blank, the tester is not called.
        OutlinedButton(
            onClick  = {
                val template = buildDraft()
                test = if (template == null || sample.isBlank()) {
                    DesktopStrings.t("Нужны банк, образец и regex суммы", "Bank, sample and amount regex are required")
                } else {
                    // runCatching turns any exception thrown by the tester, for example from a
                    // malformed pattern, into null. That null takes the same "not recognized" path
                    // as a tester result of null.
                    val result = runCatching { DesktopParseTemplateTester.test(sample, template) }.getOrNull()
                    if (result == null) {
                        DesktopStrings.t("Не распознано — проверьте regex и слова", "Not recognized — check regex and words")
                    } else {
                        buildString {
                            append(DesktopStrings.t("Сумма: ", "Amount: ")).append(TxCardFormat.formatAmount(result.amount))
                            // Only the exact strings "INCOME" and "EXPENSE" get their own wording.
                            // Any other type value falls to the "decided by the phone" text.
                            append(
                                DesktopStrings.t(" · Тип: ", " · Type: ") + when (result.type) {
                                    "INCOME" -> DesktopStrings.t("доход", "income")
                                    "EXPENSE" -> DesktopStrings.t("расход", "expense")
                                    else -> DesktopStrings.t("определит телефон", "decided by the phone")
                                }
                            )
                            // The merchant and card lines are added only when the result has them,
                            // each on its own line. A full result looks like "Amount: … · Type:
                            // expense", then "Merchant: …", then "Card: …".
                            result.merchant?.let { append(DesktopStrings.t("\nПолучатель: ", "\nMerchant: ")).append(it) }
                            result.cardHint?.let { append(DesktopStrings.t("\nКарта: ", "\nCard: ")).append(it) }
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(DesktopStrings.t("Проверить", "Test")) }
        // The result text and the note below it appear only after a test has run, and they
        // disappear again once the sample is edited.
        test?.let {
            Text(it, color = textMuted, fontSize = 13.sp)
            // The note is shown with every result, including the error texts, and sits below the
            // result in smaller type.
            Text(
                DesktopStrings.t(
                    "Упрощённая проверка: фильтр рекламы и уточнение переводов делает только телефон.",
                    "Simplified check: ad filtering and transfer detection run only on the phone.",
                ),
                color = textMuted,
                fontSize = 11.sp,
            )
        }
    }
