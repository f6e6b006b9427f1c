/*
 * Shows a book's currencies and a dialog to add or edit one, turning each change into a new backup
 * JSON string handed to onApplyJson. CurrenciesPane keeps which dialog is open in remembered state
 * (editor, creating, menuFor, deleteFor) and runs each change through CurrencyMutator or
 * DesktopCurrencyRates on the backup JSON; a thrown error goes to the status line instead.
 * CurrencyEditorDialog owns the field states and passes their current text into
 * currencyEditorDialogContent. Its Enter keys and confirm button all end in tryConfirm, which
 * validates before calling onConfirm.
 */
package com.alsafen.desktop.ui

import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import com.alsafen.desktop.theme.glassBorder
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.textMuted
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.CurrencyMutator
import com.alsafen.desktop.ledger.DesktopCurrencyRates
import com.alsafen.desktop.ledger.DesktopCurrency
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.Icons
import androidx.compose.ui.Alignment
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.window.Dialog
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * Returns the dialog body as a lambda instead of drawing it; the caller invokes it inside
 * GlassCard. name, symbol and exchangeRate arrive as plain text read from the field states on each
 * recomposition, so the Enter handlers and tryConfirm see the latest composed text, while the
 * *FieldState parameters are what the fields write to.
 */
@Composable
private fun currencyEditorDialogContent(
    title: String,
    codeEditable: Boolean,
    fieldFocus: FocusRequester,
    codeState: MutableState<String>,
    name: String,
    symbol: String,
    showExchangeRate: Boolean,
    exchangeRate: String,
    onConfirm: (String, String, String, Double) -> Unit,
    nameFieldState: MutableState<TextFieldValue>,
    symbolFieldState: MutableState<TextFieldValue>,
    rateFieldState: MutableState<TextFieldValue>,
    onDismiss: () -> Unit,
    errorMessage: MutableState<String?>,
    confirmLabel: String,
): @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)

        // Delegates to codeState, so typing updates the same state that tryConfirm trims and
        // checks.
        var code by codeState
        OutlinedTextField(
            value = code,
            onValueChange = {
                if (codeEditable) {
                    // Codes are upper-case letters only, at most five of them.
                    code = it.uppercase().filter { c -> c.isLetter() }.take(5)
                }
            },
            label = { Text("Currency code (USD, GBP, BRL...)") },
            singleLine = true,
            enabled = codeEditable,
            modifier =
                Modifier.fillMaxWidth().then(
                    if (codeEditable) {
                        // The focus requester goes to the code field only when it is editable (a
                        // new currency); otherwise the name field takes it, so exactly one field
                        // holds it and the dialog's first focus request lands on the first field
                        // the user can type in.
                        Modifier.focusRequester(fieldFocus)
                    } else {
                        Modifier
                    },
                ).enterToConfirm(true) {
                    // Enter in any field runs the same validation as the confirm button, so there
                    // is one confirm path.
                    tryConfirm(name, symbol, showExchangeRate, exchangeRate, onConfirm, codeState, errorMessage)
                },
        )

        var nameTfv by nameFieldState
        OutlinedTextField(
            value = nameTfv,
            onValueChange = { tfv ->
                nameTfv = tfv
            },
            label = { Text("Display name") },
            singleLine = true,
            modifier =
                Modifier.fillMaxWidth().then(
                    if (!codeEditable) {
                        Modifier.focusRequester(fieldFocus)
                    } else {
                        Modifier
                    },
                ).enterToConfirm(true) {
                    tryConfirm(name, symbol, showExchangeRate, exchangeRate, onConfirm, codeState, errorMessage)
                },
        )

        var symTfv by symbolFieldState
        OutlinedTextField(
            value = symTfv,
            onValueChange = { tfv -> symTfv = tfv.copy(text = tfv.text.take(3)) },
            label = { Text("Symbol") },
            singleLine = true,
            modifier =
                Modifier.fillMaxWidth().enterToConfirm(true) {
                    tryConfirm(name, symbol, showExchangeRate, exchangeRate, onConfirm, codeState, errorMessage)
                },
        )

        // The base currency gets no rate field, since its rate is fixed at 1; tryConfirm then
        // ignores exchangeRate.
        if (showExchangeRate) {
            var rateTfv by rateFieldState
            OutlinedTextField(
                value = rateTfv,
                onValueChange = { tfv ->
                    rateTfv = tfv.copy(text = tfv.text.replace(',', '.'))
                },
                label = { Text("Exchange rate") },
                singleLine = true,
                modifier =
                    Modifier.fillMaxWidth().enterToConfirm(true) {
                        tryConfirm(
                            name,
                            symbol,
                            showExchangeRate,
                            exchangeRate,
                            onConfirm,
                            codeState,
                            errorMessage,
                        )
                    },
            )
        }

        // Set by tryConfirm on a failed check and cleared on a passing one; it stays visible while
        // the user edits, until the next confirm attempt.
        errorMessage.value?.let { msg ->
            Text(msg, color = MaterialTheme.colorScheme.error)
        }

        // The footer gets the dismiss action; the confirm button is supplied as its content.
        GlassDialogFooter(onDismiss = onDismiss) {
            currencyEditorFooterButtons(
                codeState = codeState,
                name = name,
                symbol = symbol,
                showExchangeRate = showExchangeRate,
                exchangeRate = exchangeRate,
                onConfirm = onConfirm,
                errorMessage = errorMessage,
                confirmLabel = confirmLabel,
            )
        }
    }
}

// Confirm of the currency editor: the code must be set and, where a rate is shown, above zero.
private fun tryConfirm(
    name: String,
    symbol: String,
    showExchangeRate: Boolean,
    exchangeRate: String,
    onConfirm: (String, String, String, Double) -> Unit,
    codeState: MutableState<String>,
    errorMessage: MutableState<String?>,
) {
    // Only trimming and an emptiness check happen here; the field's filter already limits the code
    // to upper-case letters.
    val code = codeState.value.trim()
    // Without a rate field the rate is 1.0. Otherwise text that does not parse becomes 0.0, so the
    // above-zero check rejects it: "1,5" gives 1.5 and passes, "" or "abc" give 0.0 and fail, and
    // "-2" fails as well.
    val rate = if (showExchangeRate) exchangeRate.replace(',', '.').trim().toDoubleOrNull() ?: 0.0 else 1.0
    // The code check comes first, so with an empty code and a bad rate only the code message
    // shows.
    when {
        code.isEmpty() -> errorMessage.value = DesktopStrings.t("Укажите код валюты", "Enter the currency code")
        rate <= 0.0 -> errorMessage.value = DesktopStrings.t("Курс должен быть больше нуля", "The rate must be above zero")
        else -> {
            // Cleared before onConfirm, so a dialog that stays open after the caller rejects the
            // save shows no old validation message.
            errorMessage.value = null
            onConfirm(code, name.trim(), symbol.trim(), rate)
        }
    }
}

/**
 * Holds only the confirm button, which runs the same tryConfirm as the Enter handlers.
 */
@Composable
private fun currencyEditorFooterButtons(
    codeState: MutableState<String>,
    name: String,
    symbol: String,
    showExchangeRate: Boolean,
    exchangeRate: String,
    onConfirm: (String, String, String, Double) -> Unit,
    errorMessage: MutableState<String?>,
    confirmLabel: String,
) {
    Button(onClick = { tryConfirm(name, symbol, showExchangeRate, exchangeRate, onConfirm, codeState, errorMessage) }) {
        Text(confirmLabel)
    }
}

/** Add (initial == null) or edit one currency; the base currency has no rate (it is 1). */
@Composable
fun CurrencyEditorDialog(
    initial: DesktopCurrency?,
    isBase: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (code: String, name: String, symbol: String, rate: Double) -> Unit,
) {
    // Keyed on initial: a different currency, or null for a new one, re-creates the field states
    // from its values, while the same object keeps what the user typed across recompositions.
    val codeState = remember(initial) { mutableStateOf(initial?.currencyCode.orEmpty()) }
    val nameField = remember(initial) { mutableStateOf(TextFieldValue(initial?.name.orEmpty())) }
    val symbolField = remember(initial) { mutableStateOf(TextFieldValue(initial?.symbol.orEmpty())) }
    // The rate starts as the Double's own text, e.g. 5.25 shows as "5.25"; a new currency starts
    // empty, which fails the above-zero check until filled in.
    val rateField = remember(initial) { mutableStateOf(TextFieldValue(initial?.exchangeRateToBase?.toString() ?: "")) }
    // Not keyed on initial, so an error message outlives a change of initial while the dialog
    // stays composed.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }
    // Runs once when the dialog enters composition; runCatching absorbs the exception requestFocus
    // throws if no field has attached the requester yet.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.widthIn(min = 360.dp, max = 480.dp)) {
            // The trailing () calls the returned composable lambda here, inside GlassCard's
            // content; the code is editable only for a new currency.
            currencyEditorDialogContent(
                title = if (initial == null) DesktopStrings.t("Новая валюта", "New currency") else DesktopStrings.t("Изменить валюту", "Edit currency"),
                codeEditable = initial == null,
                fieldFocus = focus,
                codeState = codeState,
                name = nameField.value.text,
                symbol = symbolField.value.text,
                showExchangeRate = !isBase,
                exchangeRate = rateField.value.text,
                onConfirm = onConfirm,
                nameFieldState = nameField,
                symbolFieldState = symbolField,
                rateFieldState = rateField,
                onDismiss = onDismiss,
                errorMessage = errorMessage,
                confirmLabel = DesktopStrings.save(),
            )()
        }
    }
}

/**
 * The book's currencies: the base one first, each with its rate to the base; a click edits, the
 * secondary press offers Edit / Make base / Delete, "+" adds one and "Update rates" asks the rates
 * server (DesktopCurrencyRates) for today's rates.
 */
@Composable
fun CurrenciesPane(
    snapshot: LedgerSnapshot,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    addRequest: Int = 0,
    onAddConsumed: () -> Unit = {},
) {
    // editor holds the currency being edited and creating marks a new one; the editor dialog is
    // open while either is set, and every path that opens it sets one and clears the other.
    val editor = remember { mutableStateOf<DesktopCurrency?>(null) }
    val creating = remember { mutableStateOf(false) }
    val menuFor = remember { mutableStateOf<DesktopCurrency?>(null) }
    val deleteFor = remember { mutableStateOf<DesktopCurrency?>(null) }
    // Text left of the Update rates button: progress, the updated count, or the message of a
    // failed change.
    val status = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The rates coroutine reads latestJson when the fetch finishes, so rates are applied to the
    // backup JSON current at that moment rather than the one captured at click time.
    val latestJson = rememberUpdatedState(backupJson)
    // Each new positive addRequest value opens the creator once and reports back with
    // onAddConsumed; 0 is the idle value and does nothing.
    LaunchedEffect(addRequest) { if (addRequest > 0) { creating.value = true; editor.value = null; onAddConsumed() } }
    // false sorts before true, so the base currency comes first and the rest follow by code: base
    // EUR with USD and BRL gives EUR, BRL, USD.
    val sorted = remember(snapshot.currencies) { snapshot.currencies.sortedWith(compareBy({ !it.isBase }, { it.currencyCode })) }
    GlassCard(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(status.value.orEmpty(), color = textMuted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            OutlinedButton(onClick = {
                status.value = DesktopStrings.t("Обновление…", "Updating…")
                scope.launch {
                    // The network fetch runs on the IO dispatcher and is wrapped, so a failure
                    // becomes a Result instead of a thrown error.
                    val fetched = withContext(Dispatchers.IO) { runCatching { DesktopCurrencyRates.fetchUsdRates() } }
                    // mapCatching chains the apply step, so a failure in either the fetch or the
                    // apply reaches the single onFailure below.
                    val result = fetched.mapCatching { DesktopCurrencyRates.applyRates(latestJson.value, it) }
                    result.onSuccess {
                        // The update time is stored only after a successful apply; the status with
                        // the updated count then goes along with the new JSON.
                        DesktopUiPrefs.setLastCurrencyUpdateMillis(System.currentTimeMillis())
                        status.value = DesktopStrings.t("Обновлено курсов: ${it.updated}", "Rates updated: ${it.updated}")
                        onApplyJson(it.backupJson, status.value.orEmpty())
                    }.onFailure { status.value = DesktopStrings.t("Курсы не обновлены: ", "Rates not updated: ") + (it.message ?: it.toString()) }
                }
            }) { Text(DesktopStrings.t("Обновить курсы", "Update rates")) }
        }
        sorted.forEach { c ->
            Row(
                Modifier.fillMaxWidth()
                    .clickable { creating.value = false; editor.value = c }
                    .onSecondaryPress(c.currencyCode) { menuFor.value = c }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A fixed 110 dp column for code and symbol keeps the names aligned.
                Text("${c.currencyCode}  ${c.symbol}", modifier = Modifier.width(110.dp))
                Text(c.name, modifier = Modifier.weight(1f))
                // Non-base rows show the rate with four decimals, e.g. BRL at 0.18 against base
                // USD reads "1 BRL = 0.1800 USD".
                Text(
                    if (c.isBase) DesktopStrings.t("базовая", "base") else "1 ${c.currencyCode} = ${"%.4f".format(c.exchangeRateToBase)} ${snapshot.baseCurrencyCode}",
                    color = if (c.isBase) accentGreen else textMuted,
                )
            }
            HorizontalDivider(color = glassBorder)
        }
    }
    // listOfNotNull drops the null entries, so the base currency's menu has only Edit and cannot
    // be made base again or deleted from here.
    menuFor.value?.let { c ->
        GlassMenuDialog(
            title = c.currencyCode,
            items = listOfNotNull(
                GlassMenuItem(DesktopStrings.editVerb(), Icons.Default.Edit) { creating.value = false; editor.value = c },
                if (c.isBase) null else GlassMenuItem(DesktopStrings.t("Сделать базовой", "Make base"), Icons.Default.Star) {
                    // Each mutator takes backupJson and returns a new JSON string; on success that
                    // goes to onApplyJson with a toast text, on failure the message goes to the
                    // status line.
                    runCatching { CurrencyMutator.setBase(backupJson, c.currencyCode) }.onSuccess { onApplyJson(it, DesktopStrings.savedToast()) }
                        .onFailure { status.value = it.message ?: it.toString() }
                },
                if (c.isBase) null else GlassMenuItem(DesktopStrings.delete(), Icons.Default.Delete, MaterialTheme.colorScheme.error) { deleteFor.value = c },
            ),
            onDismiss = { menuFor.value = null },
        )
    }
    // deleteFor is cleared after the attempt whether it worked or not, so a failed delete closes
    // the confirm dialog and leaves only the status message.
    deleteFor.value?.let { c ->
        RefDeleteConfirmDialog(
            title = DesktopStrings.t("Удалить валюту ${c.currencyCode}?", "Delete currency ${c.currencyCode}?"),
            message = DesktopStrings.t("Счета и операции в этой валюте не изменятся.", "Accounts and transactions in this currency stay as they are."),
            onDismiss = { deleteFor.value = null },
            onConfirm = {
                runCatching { CurrencyMutator.delete(backupJson, c.currencyCode) }.onSuccess { onApplyJson(it, DesktopStrings.deletedToast()) }
                    .onFailure { status.value = it.message ?: it.toString() }
                deleteFor.value = null
            },
        )
    }
    if (creating.value || editor.value != null) {
        val c = editor.value
        // A new currency (c null) is never base, so its dialog shows the rate field; editing
        // passes the row's isBase to both the dialog and upsert. The dialog closes only after a
        // successful upsert; on failure it stays open with the typed values and the error goes to
        // the pane's status line.
        CurrencyEditorDialog(c, c?.isBase == true, onDismiss = { creating.value = false; editor.value = null }) { code, name, symbol, rate ->
            runCatching { CurrencyMutator.upsert(backupJson, code, name, symbol, rate, c?.isBase == true) }
                .onSuccess { onApplyJson(it, DesktopStrings.savedToast()); creating.value = false; editor.value = null }
                .onFailure { status.value = it.message ?: it.toString() }
        }
    }
}
