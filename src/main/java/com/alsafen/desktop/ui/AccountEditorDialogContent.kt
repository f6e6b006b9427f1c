/*
 * Renders the account editor form and, in a private overload, the dialog card that holds it. Every
 * input reads from and writes to MutableState holders the caller owns, so the caller keeps the
 * edited values across recompositions and reads them when saving. Picker rows and buttons only set
 * signal state (pick, showAccrueConfirm, showCustomColor, paletteDelete), which the caller reacts
 * to by opening choosers or confirmations. For credit and savings types the form also computes
 * live previews of debt, available funds and monthly interest from the current text fields. The
 * private overload places scrollable fields above a footer inside a GlassCard.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopSavingsInterest
import com.alsafen.desktop.ledger.LedgerMutator
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.TxCardFormat
import com.alsafen.desktop.theme.GlassCardTokens
import com.alsafen.desktop.theme.textMuted
import java.time.LocalDate
import kotlin.math.max

/**
 * Account editor form: name, aliases, type, currency, credit limit, interest,
 * savings accrual, opening balance, flags, tile color and a preview tile.
 *
 * Enter in the name field saves, blocked while the name is blank.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.AccountEditorDialogContent(
    creating: Boolean,
    nameFocus: FocusRequester,
    name: String,
    isCredit: Boolean,
    isSavings: Boolean,
    initial: DesktopAccount?,
    snapshot: LedgerSnapshot,
    txDelta: Double,
    nameField: MutableState<TextFieldValue>,
    aliasesField: MutableState<TextFieldValue>,
    type: MutableState<String>,
    currency: MutableState<String>,
    openingText: MutableState<String>,
    creditText: MutableState<String>,
    rateText: MutableState<String>,
    savingsInterestDay: MutableState<Int>,
    savingsInterestMethod: MutableState<String>,
    archived: MutableState<Boolean>,
    favorite: MutableState<Boolean>,
    overdraft: MutableState<Boolean>,
    exclude: MutableState<Boolean>,
    colorArgb: MutableIntState,
    palette: MutableState<List<Int>>,
    paletteDelete: MutableState<Int?>,
    pick: MutableState<String>,
    showAccrueConfirm: MutableState<Boolean>,
    showCustomColor: MutableState<Boolean>,
    onAccrueSavingsInterest: ((Boolean, Double, String, Int) -> Unit)?,
    parseAmt: (String) -> Double,
    trySave: () -> Unit
) {
    // Pairs of type code and display label; the type picker row below uses them to turn type.value
    // into readable text.
    val types = typeOptions()
    Text(
        if (creating) DesktopStrings.t("Новый счёт", "New account")
        else DesktopStrings.t("Редактировать счёт", "Edit account"),
        style = MaterialTheme.typography.titleLarge
    )
    // The focusRequester lets the caller move focus here when the dialog opens; the Enter handler
    // checks the separate name parameter, not nameField directly.
    OutlinedTextField(
        value = nameField.value,
        onValueChange = { nameField.value = it },
        label = { Text(DesktopStrings.t("Имя держателя карты (факт. счёт)", "Card holder name (actual account)")) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().focusRequester(nameFocus)
            .enterToConfirm(name.isNotBlank(), trySave)
    )
    // Aliases stay as raw multi-line text here; nothing in this function splits them by line or
    // comma.
    OutlinedTextField(
        value = aliasesField.value,
        onValueChange = { aliasesField.value = it },
        label = { Text(DesktopStrings.t("Названия / алиасы", "Names / aliases")) },
        placeholder = {
            Text(
                DesktopStrings.t(
                    "По одному на строку или через запятую (для пуш-уведомлений)",
                    "One per line or comma-separated (for push notifications)"
                )
            )
        },
        singleLine = false,
        minLines = 2,
        modifier = Modifier.fillMaxWidth()
    )

    // Shows the label whose code matches type.value and falls back to the raw code when no option
    // matches; clicking only sets pick to "type" for the caller to open a chooser.
    ReadOnlyPickerField(
        title = DesktopStrings.t("Тип счёта", "Account type"),
        value = types.firstOrNull { it.first == type.value }?.second ?: type.value,
        onClick = { pick.value = "type" }
    )

    // The currency match ignores case, and the row shows the symbol followed by currency.value as
    // typed, e.g. symbol "$" with value "usd" gives "$ usd"; a blank symbol repeats the code, and
    // an unknown code shows alone.
    ReadOnlyPickerField(
        title = DesktopStrings.t("Валюта", "Currency"),
        value = snapshot.currencies.firstOrNull {
            it.currencyCode.equals(currency.value, ignoreCase = true)
        }?.let { cur -> "${cur.symbol.ifBlank { currency.value }} ${currency.value}" }
            ?: currency.value,
        onClick = { pick.value = "currency" }
    )

    // The credit limit field exists only for credit accounts, so creditText keeps its last value
    // while hidden.
    if (isCredit) {
        AmountField(
            value = creditText.value,
            onValueChange = { creditText.value = it },
            label = DesktopStrings.t("Кредитный лимит", "Credit limit")
        )
    }
    // The rate field is shared by credit and savings accounts and both previews below read it.
    if (isCredit || isSavings) {
        AmountField(
            value = rateText.value,
            onValueChange = { rateText.value = it },
            label = DesktopStrings.t(
                "Процентная ставка (% годовых)",
                "Interest rate (% per year)"
            )
        )
    }
    // An accrual day of 0 means the last day of the month; any other value is shown as the day
    // number.
    if (isSavings) {
        ReadOnlyPickerField(
            title = DesktopStrings.t("День начисления", "Accrual day"),
            value = if (savingsInterestDay.value == 0)
                DesktopStrings.t("Последний день месяца", "Last day of month")
            else savingsInterestDay.value.toString(),
            onClick = { pick.value = "savingsDay" }
        )
        ReadOnlyPickerField(
            title = DesktopStrings.t("Способ расчёта", "Calculation method"),
            value = DesktopSavingsInterest.methodLabel(savingsInterestMethod.value),
            onClick = { pick.value = "savingsMethod" }
        )
    }
    // The same openingText feeds both cases; for credit accounts the entered figure is read as a
    // debt, not a balance.
    AmountField(
        value = openingText.value,
        onValueChange = { openingText.value = it },
        label = if (isCredit) DesktopStrings.t("Начальный долг", "Opening debt")
        else DesktopStrings.t("Начальный остаток", "Opening balance")
    )

    if (isCredit) {
        Text(
            DesktopStrings.t(
                "Если карту заводите уже с долгом, а не с нуля",
                "If the card already has a debt, not zero"
            ),
            color = textMuted,
            fontSize = 12.sp
        )
        // Negative debt input is clamped to 0 before conversion, while the limit is used
        // unclamped.
        val debtIn = max(parseAmt(openingText.value), 0.0)
        val limit = parseAmt(creditText.value)
        val rate = max(parseAmt(rateText.value), 0.0)
        val previewOpeningBal = LedgerMutator.signedOpeningFromDebtInput(debtIn)
        // txDelta is added to the signed opening to get the live balance, and debt is its negative
        // part; e.g. if the signed opening is -1000 and txDelta is -200, the balance is -1200,
        // liveDebt 1200, and with limit 5000 liveAvailable is 3800.
        val previewBalanceBase = previewOpeningBal + txDelta
        val liveDebt = max(-previewBalanceBase, 0.0)
        val liveAvailable = limit + previewBalanceBase
        // Debt and available lines are shown only when editing; on create the values are still
        // computed for the forecast below.
        if (!creating) {
            Text(
                DesktopStrings.t("Текущий долг: ${TxCardFormat.formatAmount(liveDebt)}", "Current debt: ${TxCardFormat.formatAmount(liveDebt)}"),
                fontSize = 13.sp
            )
            Text(
                DesktopStrings.t("Доступно: ${TxCardFormat.formatAmount(liveAvailable)}", "Available: ${TxCardFormat.formatAmount(liveAvailable)}"),
                fontSize = 13.sp
            )
        }
        if (liveDebt > 0 && rate > 0.0) {
            // The forecast is simple monthly interest on the live debt: 1200 at 24% gives 1200 ×
            // 0.24 / 12 = 24.
            val forecastMonthly = liveDebt * (rate / 100.0) / 12.0
            Text(
                DesktopStrings.t(
                    "Примерно ${TxCardFormat.formatAmount(forecastMonthly)} в месяц при текущем долге (для прогноза)",
                    "About ${TxCardFormat.formatAmount(forecastMonthly)} per month at current debt (for forecast)"
                ),
                color = textMuted,
                fontSize = 12.sp
            )
        }
    }
    if (isSavings) {
        val rate = max(parseAmt(rateText.value), 0.0)
        // An existing account uses its stored balance and opening balance, ignoring the opening
        // text field; a new one takes both from that field.
        val bal = initial?.balance ?: parseAmt(openingText.value)
        val openingBal = initial?.openingBalance ?: parseAmt(openingText.value)
        // Only this account's transactions that are neither pending nor void count; INCOME amounts
        // stay positive and every other type is negated, e.g. income 500 and expense 200 give +500
        // and -200.
        val signedTxs = if (initial != null) {
            snapshot.transactions
                .filter { it.accountId == initial.id && !it.isPending() && !it.isVoid() }
                .map { t -> DesktopSavingsInterest.SignedTx(DesktopSavingsInterest.millisToLocalDate(t.dateMs), if (t.type.equals("INCOME", ignoreCase = true)) t.amount else -t.amount) }
        } else emptyList()
        // The estimate depends on the chosen method, the last accrued year-month and the accrual
        // day relative to today, so it can change from day to day without any edit.
        val monthly = DesktopSavingsInterest.computeInterest(
            method = savingsInterestMethod.value,
            annualRate = rate,
            bal = bal,
            openingBal = openingBal,
            signedTxs = signedTxs,
            lastInterestYearMonth = initial?.lastSavingsInterestYearMonth,
            baseDay = savingsInterestDay.value,
            today = LocalDate.now()
        )
        // The hint appears only when both the rate and the computed amount are positive.
        if (rate > 0.0 && monthly > 0) {
            Text(
                DesktopStrings.t(
                    "Примерно ${TxCardFormat.formatAmount(monthly)} в месяц при текущем остатке",
                    "About ${TxCardFormat.formatAmount(monthly)} per month at the current balance"
                ),
                color = textMuted,
                fontSize = 12.sp
            )
        }
        // The button appears only when editing and a callback exists; pressing it just raises
        // showAccrueConfirm, so the callback itself is not called in this function, and it stays
        // disabled under the same condition as the hint.
        if (!creating && onAccrueSavingsInterest != null) TextButton(
            onClick = { showAccrueConfirm.value = true },
            enabled = rate > 0.0 && monthly > 0
        ) {
            Text(DesktopStrings.t("Начислить проценты сейчас", "Accrue interest now"))
        }
    }
    // Each check row shows a flag and writes the toggled value straight back into its state
    // holder.
    AccountCheckRow(
        DesktopStrings.t("Избранный счёт", "Favorite account"),
        favorite.value,
        favoriteStarColor()
    ) { favorite.value = it }
    AccountCheckRow(
        DesktopStrings.t("Закрытый счёт", "Closed account"),
        archived.value,
        Color.Gray
    ) { archived.value = it }
    // One overdraft flag serves both types; only its label changes between over-limit for credit
    // and negative balance otherwise.
    AccountCheckRow(
        if (isCredit) DesktopStrings.t("Разрешить превышение лимита", "Allow over-limit")
        else DesktopStrings.t("Разрешить отрицательный баланс", "Allow negative balance"),
        overdraft.value,
        Color(0xFFFF9800)
    ) { overdraft.value = it }
    AccountCheckRow(
        DesktopStrings.t("Не учитывать в общем балансе", "Exclude from total balance"),
        exclude.value,
        Color(0xFF2196F3)
    ) { exclude.value = it }

    Text(DesktopStrings.t("Цвет плашки", "Tile color"), color = textMuted, fontSize = 14.sp)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Clicking the selected swatch resets colorArgb to 0, which the preview treats as no
        // color; clicking another selects it; a long press stores that color in paletteDelete for
        // the caller to handle.
        palette.value.forEach { argb ->
            val selected = colorArgb.intValue == argb
            Box(
                Modifier.size(36.dp)
                    .background(Color(argb), CircleShape)
                    .border(
                        if (selected) 2.dp else 0.dp,
                        Color.White.copy(alpha = 0.92f),
                        CircleShape
                    )
                    .combinedClickable(
                        onClick = {
                            if (selected) colorArgb.intValue = 0 else colorArgb.intValue = argb
                        },
                        onLongClick = { paletteDelete.value = argb }
                    )
            )
        }
    }
    // The custom color chooser is not built here; this only raises showCustomColor.
    TextButton(onClick = { showCustomColor.value = true }) {
        Text(DesktopStrings.t("Свой цвет…", "Custom color…"))
    }

    // The preview tints the tile with the chosen color at 14% alpha, or draws a thin outline on a
    // transparent background when colorArgb is 0.
    val previewShape = RoundedCornerShape(GlassCardTokens.cornerRadius)
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(previewShape)
            .background(
                if (colorArgb.intValue != 0) Color(colorArgb.intValue).copy(alpha = 0.14f)
                else Color.Transparent
            )
            .then(
                if (colorArgb.intValue == 0) Modifier.border(
                    1.dp,
                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.22f),
                    previewShape
                ) else Modifier
            )
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank name falls back to the new-account title so the preview never shows an empty
        // line.
        Text(
            if (name.isBlank()) DesktopStrings.t("Новый счёт", "New account") else name,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp
        )
        Text(DesktopStrings.t("Превью", "Preview"), color = textMuted, fontSize = 12.sp)
    }
}

/**
 * Wraps the editor in a dialog card that is 420 to 560 dp wide, with the fields in a scrollable
 * area capped at 560 dp high and the footer below. Fields and footer actions get the same state
 * holders, so values edited above are what the footer sees. Here pick is nullable and saving goes
 * through onSave with an optional result rather than trySave.
 */
@Composable
private fun AccountEditorDialogContent(
    creating: Boolean,
    nameFocus: FocusRequester,
    name: String,
    openingText: MutableState<String>,
    isCredit: Boolean,
    initial: DesktopAccount?,
    currency: MutableState<String>,
    snapshot: LedgerSnapshot,
    type: MutableState<String>,
    archived: MutableState<Boolean>,
    favorite: MutableState<Boolean>,
    overdraft: MutableState<Boolean>,
    exclude: MutableState<Boolean>,
    creditText: MutableState<String>,
    colorArgb: MutableIntState,
    rateText: MutableState<String>,
    isSavings: Boolean,
    savingsInterestDay: MutableState<Int>,
    savingsInterestMethod: MutableState<String>,
    bankPushAliases: String,
    nameField: MutableState<TextFieldValue>,
    aliasesField: MutableState<TextFieldValue>,
    txDelta: Double,
    onAccrueSavingsInterest: (Boolean, Double, String, Int) -> Unit,
    pick: MutableState<String?>,
    showAccrueConfirm: MutableState<Boolean>,
    palette: MutableState<List<Int>>,
    onPaletteChange: (List<Int>) -> Unit,
    paletteDelete: MutableState<Int?>,
    showCustomColor: MutableState<Boolean>,
    onSave: (AccountEditorResult?) -> Unit,
    onDismiss: () -> Unit,
) {
    GlassCard(modifier = Modifier.widthIn(min = 420.dp, max = 560.dp)) {
        Column {
            // Only the fields scroll; the footer sits outside the scroll area so its actions stay
            // visible in a long form.
            ScrollableColumnWithBar(
                modifier = Modifier.heightIn(max = 560.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                AccountEditorFields(creating, nameFocus, name, openingText, isCredit, onSave, initial, currency, snapshot, type, archived, favorite, overdraft, exclude, creditText, colorArgb, rateText, isSavings, savingsInterestDay, savingsInterestMethod, bankPushAliases, nameField, aliasesField, txDelta, onAccrueSavingsInterest, pick, showAccrueConfirm, palette, onPaletteChange, paletteDelete, showCustomColor)
            }
            // The footer takes onDismiss directly and builds its actions from the same state,
            // together with the creating flag.
            GlassDialogFooter(onDismiss, footerActions = {
                AccountEditorFooterActions(name, openingText, isCredit, onSave, initial, currency, snapshot, type, archived, favorite, overdraft, exclude, creditText, colorArgb, rateText, isSavings, savingsInterestDay, savingsInterestMethod, bankPushAliases, creating)
            })
        }
    }
}
