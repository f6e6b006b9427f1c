/*
 * Renders a modal dialog for creating or editing a ledger account and hands the edited fields to
 * onSave as an AccountEditorResult. Each form field is local Compose state seeded from initial and
 * keyed on it, so passing a different account reseeds the form. Amount and rate fields hold text
 * with comma decimals and are parsed only when saving or confirming an accrual. The string pick
 * chooses which list picker opens above the form, while separate flags drive the accrual
 * confirmation, the custom colour picker and the saved-colour removal dialog. Palette edits are
 * kept locally and reported through onPaletteChange.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.AttachMoney
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopCapital
import com.alsafen.desktop.ledger.DesktopSavingsInterest
import com.alsafen.desktop.ledger.LedgerMutator
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.TxCardFormat
import java.time.LocalDate
import kotlinx.coroutines.delay

/**
 * These swatches are shown ahead of the user palette. Entry 0 means no explicit colour: it is
 * drawn as a transparent circle with a neutral ring, and it is the default colorArgb for a new
 * account. The other presets are stored as ARGB ints, so they compare directly with colorArgb and
 * with palette entries.
 */
private val COLOR_PRESETS: List<Int> =
    listOf(
        0, // auto
        Color(0xFF4CAF50).toArgb(),
        Color(0xFF2196F3).toArgb(),
        Color(0xFFF44336).toArgb(),
        Color(0xFFFF9800).toArgb(),
        Color(0xFF9C27B0).toArgb(),
        Color(0xFF795548).toArgb(),
        Color(0xFF607D8B).toArgb(),
    )

/**
 * Each pair maps a stored type code to its display label. The picker shows the labels in this
 * order and returns an index into this same list, so types[i].first is the value written to type.
 * The codes are uppercase to match the uppercased type state.
 */
private fun typeOptions(): List<Pair<String, String>> =
    listOf(
        "CASH" to accountTypeLabel("CASH"),
        "BANK" to accountTypeLabel("BANK"),
        "CREDIT" to accountTypeLabel("CREDIT"),
        "SAVINGS" to accountTypeLabel("SAVINGS"),
        "INVESTMENT" to accountTypeLabel("INVESTMENT"),
    )

/**
 * A null initial means create mode. In that case the result id is null, the actual-balance hint is
 * hidden and the savings accrual button is not offered.
 */
@Composable
fun AccountEditorDialog(
    initial: DesktopAccount?,
    snapshot: LedgerSnapshot,
    onDismiss: () -> Unit,
    onSave: (AccountEditorResult) -> Unit,
    /** Кастомные цвета из настроек. */
    customPalette: List<Int> = emptyList(),
    onPaletteChange: ((List<Int>) -> Unit)? = null,
    onAccrueSavingsInterest: ((already: Boolean, rate: Double, method: String, day: Int) -> Unit)? = null,
) {
    // Drives the title text, the transaction-delta hint next to the opening balance and the
    // visibility of the Reset button for bank aliases.
    val isNew = initial == null
    // Seeded once from customPalette. remember has no key here, so a new customPalette passed by
    // the caller while the dialog is open does not replace the local copy. Changes go out only
    // through updatePalette.
    var palette by remember { mutableStateOf(customPalette) }
    // Holds the ARGB value of the saved colour whose removal dialog is open. null means that
    // dialog is closed.
    var paletteMenu by remember { mutableStateOf<Int?>(null) }

    // distinct keeps the first occurrence of each value in order. For example, with palette [A,
    // B], adding A gives [A, B, A], which becomes [A, B], so re-adding a saved colour does not
    // grow the list. The caller is notified with the deduplicated list, not the raw input.
    fun updatePalette(next: List<Int>) {
        palette = next.distinct()
        onPaletteChange?.invoke(palette)
    }

    // An empty name starts as a plain empty value. A non-empty name goes through
    // selectedTextFieldValue. The field also has selectAllOnFocus, and it receives the delayed
    // focus request below.
    var name by remember(initial) {
        val text = initial?.name.orEmpty()
        mutableStateOf(
            if (text.isEmpty()) {
                TextFieldValue("")
            } else {
                selectedTextFieldValue(text)
            },
        )
    }
    // Aliases start with the cursor at offset 0 and no selection. A null alias string becomes
    // empty text.
    var bankPushAliases by remember(initial) {
        mutableStateOf(
            TextFieldValue(
                text = initial?.bankPushAliases.orEmpty(),
                selection = TextRange.Zero,
            ),
        )
    }
    // The type is uppercased so that the exact comparisons with "CREDIT" and "SAVINGS" and the
    // lookup in typeOptions match stored values in any case. A new account starts as BANK.
    var type by remember(initial) { mutableStateOf(initial?.type?.uppercase() ?: "BANK") }
    var currency by remember(initial) { mutableStateOf(initial?.currencyCode ?: snapshot.baseCurrencyCode) }
    // Computed once per initial. For a new account, initial?.type is null, so equals("CREDIT") is
    // false and the helper gets (0.0, false). For a credit account, the helper receives the stored
    // signed opening balance together with the credit flag.
    val openingForField = remember(initial) {
        LedgerMutator.openingAmountForEditorField(
            initial?.openingBalance ?: 0.0,
            initial?.type.equals("CREDIT", ignoreCase = true),
        )
    }
    // Zero shows as an empty field rather than "0,00". Any other value gets two decimals with a
    // comma, for example 1234.5 becomes "1234,50", which parseAmt turns back into 1234.5.
    var openingText by remember(initial) {
        mutableStateOf(
            if (openingForField == 0.0) "" else "%.2f".format(openingForField).replace('.', ','),
        )
    }
    // Only a positive stored limit is prefilled. Zero, negative or null leaves the field empty,
    // and an empty field saves as 0.0 through parseAmt.
    var creditLimitText by remember(initial) {
        mutableStateOf(
            initial?.creditLimit?.takeIf { it > 0.0 }?.let { "%.2f".format(it).replace('.', ',') }.orEmpty(),
        )
    }
    // One text field state serves both the credit rate and the savings rate. It is seeded from
    // whichever rate matches the stored type. Because it is shared, text typed under one type
    // survives a type switch, and on save it goes only into the rate field that matches the
    // current type.
    var rateText by remember(initial) {
        val seed = when {
            initial?.type.equals("CREDIT", ignoreCase = true) -> initial?.creditInterestRateAnnual
            initial?.type.equals("SAVINGS", ignoreCase = true) -> initial?.savingsInterestRateAnnual
            else -> null
        }
        mutableStateOf(seed?.takeIf { it > 0.0 }?.let { "%.2f".format(it).replace('.', ',') }.orEmpty())
    }
    // Not keyed on initial, so it only opens from the accrual button and closes from the
    // confirmation dialog.
    var showAccrueConfirm by remember { mutableStateOf(false) }
    // 0 stands for the last day of the month, as the day picker below maps its final entry to 0.
    // Any other value is a day from 1 to 28 after normalisation.
    var savingsInterestDay by remember(initial) {
        mutableStateOf(DesktopSavingsInterest.normalizeInterestDay(initial?.savingsInterestDayOfMonth ?: 1))
    }
    var savingsInterestMethod by remember(initial) {
        mutableStateOf(DesktopSavingsInterest.normalizeMethod(initial?.savingsInterestMethod))
    }
    // The four flags map one-to-one onto the checkbox rows and are copied unchanged into the
    // result.
    var favorite by remember(initial) { mutableStateOf(initial?.isFavorite ?: false) }
    var archived by remember(initial) { mutableStateOf(initial?.isArchived ?: false) }
    var overdraft by remember(initial) { mutableStateOf(initial?.allowOverdraft ?: false) }
    var exclude by remember(initial) { mutableStateOf(initial?.excludeFromTotalBalance ?: false) }
    var colorArgb by remember(initial) { mutableIntStateOf(initial?.color ?: 0) }
    // Possible values are "type", "currency", "savingsMethod" and "savingsDay". null means no
    // picker is open. Every picker resets it to null on dismiss and after any selection.
    var pick by remember { mutableStateOf<String?>(null) }
    var showCustomColor by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }

    // Runs once per composition of the dialog. The short delay gives the name field time to be
    // placed before focus is requested, and runCatching keeps a failed request from propagating
    // out of the effect.
    LaunchedEffect(Unit) {
        delay(120)
        runCatching { focus.requestFocus() }
    }

    // Commas become decimal points and spaces are dropped, so "1 234,5" parses to 1234.5. Empty or
    // unparsable text such as "abc" gives 0.0 instead of an error, so an invalid amount saves as
    // zero.
    fun parseAmt(t: String): Double = t.replace(',', '.').replace(" ", "").toDoubleOrNull() ?: 0.0
    // These flags are recomputed from the current type on every recomposition, so the visible
    // fields follow the type picker immediately.
    val isCredit = type == "CREDIT"
    val isSavings = type == "SAVINGS"
    // Изменение баланса от проводок: текущий баланс минус баланс открытия.
    val txDelta = if (initial != null) initial.balance - initial.openingBalance else 0.0

    // The dialog is capped at 720dp tall with a vertically scrolling column, so the longer savings
    // layout scrolls instead of overflowing.
    Dialog(onDismissRequest = onDismiss) {
        GlassSurface(Modifier.fillMaxWidth().heightIn(max = 720.dp), material = GlassMaterial.Ultra) {
            Column(
                Modifier.padding(18.dp).fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    if (isNew) {
                        DesktopStrings.t("Новый счёт", "New account")
                    } else {
                        DesktopStrings.t("Редактировать счёт", "Edit account")
                    },
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                GlassInlineInputField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    label = DesktopStrings.t("Название", "Name"),
                    selectAllOnFocus = true,
                )
                GlassActionTile(
                    label = DesktopStrings.t("Тип счёта", "Account type"),
                    icon = Icons.Rounded.AccountBalance,
                    stackSp = 14f,
                    horizontalAlignment = Alignment.Start,
                    trailing = {
                        Icon(
                            Icons.Rounded.ChevronRight,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    },
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                    availableMaxLines = 2,
                    onClick = { pick = "type" },
                )
                // The opening balance row is hidden for CREDIT. openingText is still parsed on
                // save, though, so a credit account keeps whatever text was seeded or left behind
                // by the type-switch conversion.
                if (!isCredit) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        GlassInlineInputField(
                            value = openingText,
                            onValueChange = { openingText = it },
                            modifier = Modifier.weight(1f),
                            label = DesktopStrings.t("Баланс открытия", "Opening balance"),
                            keyboardType = KeyboardType.Decimal,
                        )
                        // Shown only for existing accounts. It displays txDelta, the stored
                        // balance minus the stored opening balance, so it reflects saved data and
                        // does not update while openingText is edited.
                        if (!isNew) {
                            Spacer(Modifier.width(4.dp))
                            Column(
                                Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                Text(
                                    DesktopStrings.t("Факт на счёте из транзакций", "Actual balance from transactions"),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                )
                                Text(
                                    TxCardFormat.formatAmount(txDelta),
                                    style = MaterialTheme.typography.bodySmall,
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.9f),
                                )
                            }
                        }
                    }
                }
                // Opens the currency picker. The tile itself does not display the selected code.
                GlassActionTile(
                    label = DesktopStrings.t("Валюта", "Currency"),
                    icon = Icons.Rounded.AttachMoney,
                    stackSp = 14f,
                    horizontalAlignment = Alignment.Start,
                    trailing = {
                        Icon(
                            Icons.Rounded.ChevronRight,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    },
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                    availableMaxLines = 2,
                    onClick = { pick = "currency" },
                )
                // Credit accounts get a limit and an annual rate. Both are parsed only on save and
                // are sent as 0.0 for other types.
                if (isCredit) {
                    GlassInlineInputField(
                        value = creditLimitText,
                        onValueChange = { creditLimitText = it },
                        label = DesktopStrings.t("Кредитный лимит", "Credit limit"),
                        modifier = Modifier.fillMaxWidth(),
                        keyboardType = KeyboardType.Decimal,
                    )
                    GlassInlineInputField(
                        value = rateText,
                        onValueChange = { rateText = it },
                        label = DesktopStrings.t("Ставка, % годовых", "Interest, % per year"),
                        modifier = Modifier.fillMaxWidth(),
                        keyboardType = KeyboardType.Decimal,
                    )
                }
                // The savings rate edits the same rateText as the credit rate field above. The
                // method and day tiles open their pickers through pick.
                if (isSavings) {
                    GlassInlineInputField(
                        value = rateText,
                        onValueChange = { rateText = it },
                        label = DesktopStrings.t("Ставка, % годовых", "Interest, % per year"),
                        modifier = Modifier.fillMaxWidth(),
                        keyboardType = KeyboardType.Decimal,
                    )
                    GlassActionTile(
                        label = DesktopStrings.t("Способ расчёта", "Calculation method"),
                        icon = Icons.Rounded.BarChart,
                        stackSp = 14f,
                        horizontalAlignment = Alignment.Start,
                        trailing = {
                            Icon(
                                Icons.Rounded.ChevronRight,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        },
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                        availableMaxLines = 2,
                        onClick = { pick = "savingsMethod" },
                    )
                    GlassActionTile(
                        label = DesktopStrings.t("День начисления", "Accrual day"),
                        icon = Icons.Rounded.CalendarMonth,
                        stackSp = 14f,
                        horizontalAlignment = Alignment.Start,
                        trailing = {
                            Icon(
                                Icons.Rounded.ChevronRight,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        },
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                        availableMaxLines = 2,
                        onClick = { pick = "savingsDay" },
                    )
                    // Offered only when the caller supports accrual and the account already
                    // exists, because the preview reads the stored balance, opening balance and
                    // transactions of initial.
                    if (onAccrueSavingsInterest != null && initial != null) {
                        GlassButton(
                            onClick = { showAccrueConfirm = true },
                            modifier = Modifier.fillMaxWidth(),
                            variant = GlassButtonVariant.Surface,
                        ) {
                            Text(
                                DesktopStrings.t(
                                    "Начислить проценты за прошлый расчётный период",
                                    "Accrue interest for the past period",
                                ),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                Text(DesktopStrings.t("Цвет", "Color"), style = MaterialTheme.typography.labelLarge)
                // The row scrolls horizontally because the user palette can grow without limit
                // after the fixed presets.
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GlassButton(
                        onClick = { showCustomColor = true },
                        modifier = Modifier.size(40.dp),
                        variant = GlassButtonVariant.Surface,
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Icon(
                            Icons.Rounded.Palette,
                            contentDescription = DesktopStrings.t("Кастомный цвет", "Custom color"),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                    // Базовые цвета, затем сохранённые пользователем.
                    (COLOR_PRESETS + palette).forEach { preset ->
                        MutedColorSwatch(
                            argb = preset,
                            selected = colorArgb == preset,
                            onClick = { colorArgb = preset },
                            size = 40.dp,
                            onSecondaryClick =
                                if (preset != 0 && onPaletteChange != null && preset in palette) {
                                    { paletteMenu = preset }
                                } else {
                                    // With no secondary handler, the swatch offers no removal
                                    // menu. That covers entry 0, preset colours not saved in the
                                    // palette, and every swatch when onPaletteChange is null. A
                                    // saved colour equal to a preset shows the menu on both of its
                                    // swatches.
                                    null
                                },
                        )
                    }
                }

                // The checkboxes that follow write straight into their flags. Nothing is persisted
                // until Save is pressed.
                Text(DesktopStrings.t("Показывать в UI", "UI options"), style = MaterialTheme.typography.labelLarge)
                // Archive uses the error colour when checked. The other rows use the primary
                // colour.
                AccountCheckRow(
                    label = DesktopStrings.t("Архив", "Archive"),
                    checked = archived,
                    checkedColor = MaterialTheme.colorScheme.error,
                    onChange = { archived = it },
                )
                AccountCheckRow(
                    label = DesktopStrings.t("Избранное", "Favorite"),
                    checked = favorite,
                    checkedColor = MaterialTheme.colorScheme.primary,
                    onChange = { favorite = it },
                )
                AccountCheckRow(
                    label = DesktopStrings.t("Разрешить уход в минус", "Allow overdraft"),
                    checked = overdraft,
                    checkedColor = MaterialTheme.colorScheme.primary,
                    onChange = { overdraft = it },
                )
                AccountCheckRow(
                    label = DesktopStrings.t("Убрать из общего баланса", "Exclude from total balance"),
                    checked = exclude,
                    checkedColor = MaterialTheme.colorScheme.primary,
                    onChange = { exclude = it },
                )

                Spacer(Modifier.height(4.dp))
                Text(
                    DesktopStrings.t("Push-банка", "Bank push"),
                    style = MaterialTheme.typography.labelLarge,
                )
                // The rule described here is applied wherever aliases are matched. The editor only
                // stores the trimmed text, or null when it is empty.
                Text(
                    DesktopStrings.t(
                        "Точные текстовые названия банка из push через ; или перенос строки. Пустое поле = подходят все push с валидным счётом.",
                        "Exact bank names from push, separated by ; or new lines. Empty = any push with a valid account.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                )
                // Multi-line input with at least three visible lines, so that new lines can
                // separate names. Selection and cursor colours are set explicitly for this field.
                GlassInlineInputField(
                    value = bankPushAliases,
                    onValueChange = { bankPushAliases = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = DesktopStrings.t("Названия банка", "Bank names"),
                    singleLine = false,
                    minLines = 3,
                    selectAllOnFocus = true,
                    selectAllColors =
                        TextFieldDefaults.colors(
                            cursorColor = Color(0xFF409BFF),
                            selectionColors =
                                TextSelectionColors(
                                    handleColor = Color(0xFF409BFF),
                                    backgroundColor = Color(0x33409BFF),
                                ),
                        ),
                )
                // Offered only when editing and the text is not blank. It clears the field, and
                // the cleared value saves as null bank aliases.
                if (!isNew && bankPushAliases.text.isNotBlank()) {
                    TextButton(onClick = { bankPushAliases = TextFieldValue("") }) {
                        Text(DesktopStrings.t("Сбросить", "Reset"))
                    }
                }

                // Cancel and Save share the width equally. Save does not close the dialog itself;
                // closing is left to onDismiss or the caller's handling of onSave.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GlassButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        variant = GlassButtonVariant.Surface,
                    ) { Text(DesktopStrings.t("Отмена", "Cancel")) }
                    // A blank name makes Save do nothing, with no message, and the dialog stays
                    // open.
                    GlassButton(
                        onClick = {
                            if (name.text.isNotBlank()) {
                                // For credit, negative input is clamped to 0 before
                                // LedgerMutator.signedOpeningFromDebtInput turns the debt figure
                                // into a signed opening balance. For example, "-50" becomes 0.0
                                // before conversion. Other types save the parsed number as typed.
                                val openingRaw = parseAmt(openingText)
                                val opening = if (isCredit) {
                                    LedgerMutator.signedOpeningFromDebtInput(openingRaw.coerceAtLeast(0.0))
                                } else {
                                    openingRaw
                                }
                                // Fields that do not apply to the current type are reset rather
                                // than kept. The limit and both rates become 0.0 unless the type
                                // matches, non-savings accounts get day 1 and method
                                // "ON_ACCRUAL_DAY", a blank currency falls back to the base
                                // currency, and empty aliases become null.
                                onSave(
                                    AccountEditorResult(
                                        id = initial?.id,
                                        name = name.text.trim(),
                                        currencyCode = currency.ifBlank { snapshot.baseCurrencyCode },
                                        type = type,
                                        openingBalance = opening,
                                        isArchived = archived,
                                        isFavorite = favorite,
                                        allowOverdraft = overdraft,
                                        excludeFromTotalBalance = exclude,
                                        creditLimit = if (isCredit) parseAmt(creditLimitText) else 0.0,
                                        color = colorArgb,
                                        creditInterestRateAnnual = if (isCredit) parseAmt(rateText) else 0.0,
                                        savingsInterestRateAnnual = if (isSavings) parseAmt(rateText) else 0.0,
                                        savingsInterestDayOfMonth = if (isSavings) {
                                            // The day is normalised again on save, because it may
                                            // have come straight from the picker or from the
                                            // seeded value.
                                            DesktopSavingsInterest.normalizeInterestDay(savingsInterestDay)
                                        } else {
                                            1
                                        },
                                        savingsInterestMethod = if (isSavings) {
                                            DesktopSavingsInterest.normalizeMethod(savingsInterestMethod)
                                        } else {
                                            "ON_ACCRUAL_DAY"
                                        },
                                        bankPushAliases = bankPushAliases.text.trim().takeIf { it.isNotEmpty() },
                                    ),
                                )
                            }
                        },
                        modifier = Modifier.weight(1f),
                    ) { Text(DesktopStrings.t("Сохранить", "Save")) }
                }
            }
        }
    }

    // The pickers are composed after the main Dialog, so each opens above it. Only the picker
    // named by pick is shown at a time.
    when (pick) {
        "type" -> {
            // If the current type is not one of the five codes, indexOfFirst returns -1 and takeIf
            // turns that into null, so the picker opens with no highlighted entry.
            val types = typeOptions()
            GlassListPickerDialog(
                title = DesktopStrings.t("Тип счёта", "Account type"),
                items = types.map { it.second },
                onDismiss = { pick = null },
                selectedIndex = types.indexOfFirst { it.first == type }.takeIf { it >= 0 },
                onSelect = { i ->
                    if (i >= 0) {
                        val next = types[i].first
                        // Switching into CREDIT from another type clears a positive opening
                        // amount. Otherwise the figure typed as an ordinary balance would go
                        // through signedOpeningFromDebtInput on save. Zero or negative text is
                        // kept, and switching between two non-credit types never clears it. Leaving
                        // CREDIT turns the debt figure into the signed balance it stands for.
                        if (next == "CREDIT" && type != "CREDIT" && parseAmt(openingText) > 0.0) {
                            openingText = ""
                        } else if (type == "CREDIT" && next != "CREDIT") {
                            // Leaving CREDIT converts the debt figure with the same function used
                            // on save, so the field shows the signed balance it represented. A
                            // result of 0.0 clears the field.
                            val signed = LedgerMutator.signedOpeningFromDebtInput(parseAmt(openingText))
                            openingText = if (signed == 0.0) "" else "%.2f".format(signed).replace('.', ',')
                        }
                        // Assigned only after the conversion branches, because those branches
                        // compare against the previous type.
                        type = next
                    }
                    pick = null
                },
            )
        }
        "currency" -> {
            // Codes come from the snapshot's currencies with duplicates removed. If there are
            // none, the list falls back to the base currency alone, so the picker is never empty.
            val codes = snapshot.currencies.map { it.currencyCode }.distinct().ifEmpty { listOf(snapshot.baseCurrencyCode) }
            GlassListPickerDialog(
                title = DesktopStrings.t("Валюта", "Currency"),
                items = codes.map { code ->
                    "${DesktopCapital.symbolFor(code, snapshot)} $code"
                },
                onDismiss = { pick = null },
                selectedIndex = codes.indexOfFirst { it.equals(currency, ignoreCase = true) }.takeIf { it >= 0 },
                onSelect = { i ->
                    if (i >= 0) {
                        // The code is stored exactly as listed. Highlighting compares ignoring
                        // case, so a stored lowercase code still finds its row.
                        currency = codes[i]
                    }
                    pick = null
                },
            )
        }
        "savingsDay" -> {
            val monthEndLabel = DesktopStrings.t("Последний день месяца", "Last day of month")
            // This builds 29 entries: indices 0 to 27 are days 1 to 28, and index 28 is the
            // month-end label.
            val dayLabels = (1..28).map { it.toString() } + listOf(monthEndLabel)
            GlassListPickerDialog(
                title = DesktopStrings.t("День начисления", "Accrual day"),
                items = dayLabels,
                onDismiss = { pick = null },
                selectedIndex = if (savingsInterestDay == 0) {
                    28
                } else {
                    savingsInterestDay.coerceIn(1, 28) - 1
                },
                onSelect = { i ->
                    savingsInterestDay = if (i >= 28) 0 else i + 1
                    pick = null
                },
            )
        }
        "savingsMethod" -> {
            // Labels and stored values share the same index. An unknown current method gives
            // indexOf -1, which is coerced to 0, so the first method is highlighted.
            val values = DesktopSavingsInterest.methodStorageValues
            GlassListPickerDialog(
                title = DesktopStrings.t("Способ расчёта", "Calculation method"),
                items = values.map { DesktopSavingsInterest.methodLabel(it) },
                onDismiss = { pick = null },
                selectedIndex = values.indexOf(savingsInterestMethod).coerceAtLeast(0),
                onSelect = { i ->
                    if (i in values.indices) {
                        // Out-of-range indices are ignored, leaving the method unchanged. The
                        // picker still closes.
                        savingsInterestMethod = values[i]
                    }
                    pick = null
                },
            )
        }
    }

    // The preview is recomputed on every recomposition while the confirmation is open. It uses the
    // rate, method and day currently in the form, not the values stored on the account.
    if (showAccrueConfirm && initial != null && onAccrueSavingsInterest != null) {
        // A negative rate is clamped to 0 both for the preview and for the value passed to the
        // callback.
        val rate = parseAmt(rateText).coerceAtLeast(0.0)
        // Only this account's settled transactions count; pending and void entries are dropped.
        // INCOME keeps its amount, and every other type is negated, so an EXPENSE of 100 becomes
        // -100.
        val txs = snapshot.transactions
            .filter { it.accountId == initial.id && !it.isPending && !it.isVoid }
            .map { t ->
                val amt = if (t.type.equals("INCOME", ignoreCase = true)) t.amount else -t.amount
                DesktopSavingsInterest.SignedTx(DesktopSavingsInterest.millisToLocalDate(t.dateMs), amt)
            }
        // The monthly figure is used only in the message text. The callback receives the rate,
        // method and day, not this amount.
        val monthly =
            DesktopSavingsInterest.computeInterest(
                method = savingsInterestMethod,
                annualPercent = rate,
                currentBalance = initial.balance,
                openingBalance = initial.openingBalance,
                txs = txs,
                lastYearMonth = initial.lastSavingsInterestYearMonth,
                dayOfMonth = savingsInterestDay,
                today = LocalDate.now(),
            )
        // YearMonth.toString produces the ISO year-month form. It is compared as a string with the
        // account's last accrual period.
        val period = java.time.YearMonth.now().toString()
        // When the account was already accrued this month, a warning wording is shown, and the
        // same flag is passed to the callback so it can tell a repeat accrual apart.
        val already = initial.lastSavingsInterestYearMonth == period
        val msg =
            if (already) {
                DesktopStrings.t(
                    "За этот месяц проценты уже начислялись. Начислить ещё раз (${TxCardFormat.formatAmount(monthly)})?",
                    "Interest was already accrued for this month. Accrue again (${TxCardFormat.formatAmount(monthly)})?",
                )
            } else {
                DesktopStrings.t(
                    "Начислить ${TxCardFormat.formatAmount(monthly)} на этот накопительный счёт?",
                    "Accrue ${TxCardFormat.formatAmount(monthly)} to this savings account?",
                )
            }
        // OK calls the callback and then closes the confirmation. Cancel and outside dismissal
        // only close it. The editor dialog itself stays open in all three cases.
        AlertDialog(
            onDismissRequest = { showAccrueConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onAccrueSavingsInterest.invoke(
                            already,
                            rate,
                            savingsInterestMethod,
                            savingsInterestDay,
                        )
                        showAccrueConfirm = false
                    },
                ) { Text(DesktopStrings.t("OK", "OK")) }
            },
            dismissButton = {
                TextButton(onClick = { showAccrueConfirm = false }) {
                    Text(DesktopStrings.t("Отмена", "Cancel"))
                }
            },
            title = { Text(DesktopStrings.t("Начисление процентов", "Accrue interest")) },
            text = { Text(msg) },
        )
    }

    // If no colour is chosen yet, the picker starts from the first non-zero preset. Choosing a
    // colour sets colorArgb and closes the picker. Adding to the palette goes through
    // updatePalette, and that option is absent when onPaletteChange is null.
    if (showCustomColor) {
        CustomColorPickerDialog(
            initialColor = if (colorArgb != 0) colorArgb else Color(0xFF4CAF50).toArgb(),
            onDismiss = { showCustomColor = false },
            onColorSelected = { picked ->
                colorArgb = picked
                showCustomColor = false
            },
            onAddToPalette =
                onPaletteChange?.let {
                    { argb: Int -> updatePalette(palette + argb) }
                },
        )
    }

    // Opened only through a swatch's secondary click, which is never wired for entry 0. The
    // transparent branch in the preview circle therefore only matters if paletteMenu is set
    // elsewhere.
    paletteMenu?.let { argb ->
        Dialog(onDismissRequest = { paletteMenu = null }) {
            GlassSurface(Modifier.widthIn(max = 360.dp), material = GlassMaterial.Ultra) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(DesktopStrings.t("Сохранённый цвет", "Saved color"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(
                                    if (argb == 0) Color.Transparent else Color(argb).copy(alpha = 0.2f),
                                ).border(1.5.dp, Color.White.copy(alpha = 0.35f), CircleShape),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(DesktopStrings.t("Удалить из списка цветов?", "Remove from saved colors?"), Modifier.weight(1f))
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        GlassButton(
                            onClick = { paletteMenu = null },
                            modifier = Modifier.weight(1f),
                            variant = GlassButtonVariant.Surface,
                        ) { Text(DesktopStrings.t("Отмена", "Cancel")) }
                        // Every palette entry equal to argb is removed. colorArgb is left alone,
                        // so the account can still save a colour that is no longer in the palette.
                        GlassButton(
                            onClick = {
                                updatePalette(palette.filter { it != argb })
                                paletteMenu = null
                            },
                            modifier = Modifier.weight(1f),
                            variant = GlassButtonVariant.Danger,
                        ) { Text(DesktopStrings.t("Удалить", "Remove")) }
                    }
                }
            }
        }
    }
}

/**
 * Only the checkbox toggles the value. The label text has no click handler, so tapping it does
 * nothing.
 */
@Composable
private fun AccountCheckRow(
    label: String,
    checked: Boolean,
    checkedColor: Color,
    onChange: (Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onChange,
            colors =
                CheckboxDefaults.colors(
                    checkedColor = checkedColor,
                    uncheckedColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                ),
        )
        Spacer(Modifier.width(8.dp))
        Text(label, fontSize = 14.sp)
    }
}

/**
 * Non-zero colours get a 14% alpha fill and a 40% alpha ring, while 0 stays transparent with a
 * faint onSurface ring. When selected, the ring becomes a 3dp onSurface border and a check mark
 * sized at 45% of the diameter is drawn, so 40dp gives 18sp.
 */
@Composable
private fun MutedColorSwatch(
    argb: Int,
    selected: Boolean,
    onClick: (() -> Unit)?,
    size: Dp = 40.dp,
    onSecondaryClick: (() -> Unit)? = null,
) {
    val onSurface = MaterialTheme.colorScheme.onSurface
    val fill =
        if (argb == 0) {
            Color.Transparent
        } else {
            Color(argb).copy(alpha = 0.14f)
        }
    val ring =
        if (argb == 0) {
            onSurface.copy(alpha = 0.22f)
        } else {
            Color(argb).copy(alpha = 0.4f)
        }
    val base =
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(fill)
            .border(
                width = if (selected) 3.dp else 2.dp,
                color = if (selected) onSurface else ring,
                shape = CircleShape,
            )
    // The secondary-press modifier receives argb and is chained before clickable. Swatches without
    // a handler skip it entirely.
    val withRight = if (onSecondaryClick != null) {
        base.then(Modifier.onSecondaryPress(argb) { onSecondaryClick() })
    } else {
        base
    }
    // A null onClick leaves the swatch without a click handler, so it does not respond to clicks.
    val mod = withRight.then(
            if (onClick != null) {
                Modifier.clickable { onClick() }
            } else {
                Modifier
            },
        )
    // The box holds only the check mark, centred, and only while the swatch is selected.
    Box(contentAlignment = Alignment.Center, modifier = mod) {
        if (selected) {
            Text("✓", color = onSurface, fontSize = (size.value * 0.45f).sp)
        }
    }
}
