package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.LedgerSnapshot

/**
 * Holds no state of its own. Every editable value comes in as a hoisted holder, and this only lays
 * out fields and footer.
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
    // Width stays between 420 and 560 dp whatever the window size.
    GlassCard(modifier = Modifier.widthIn(min = 420.dp, max = 560.dp)) {
        Column {
            // Only the fields scroll, capped at 560 dp. The footer sits outside this column, so
            // its actions stay visible however long the form grows.
            ScrollableColumnWithBar(
                modifier = Modifier.heightIn(max = 560.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                AccountEditorFields(creating, nameFocus, name, openingText, isCredit, onSave, initial, currency, snapshot, type, archived, favorite, overdraft, exclude, creditText, colorArgb, rateText, isSavings, savingsInterestDay, savingsInterestMethod, bankPushAliases, nameField, aliasesField, txDelta, onAccrueSavingsInterest, pick, showAccrueConfirm, palette, onPaletteChange, paletteDelete, showCustomColor)
            }
            // The footer gets the same state holders as the fields, so its actions see whatever
            // the fields have changed.
            GlassDialogFooter(onDismiss, footerActions = {
                AccountEditorFooterActions(name, openingText, isCredit, onSave, initial, currency, snapshot, type, archived, favorite, overdraft, exclude, creditText, colorArgb, rateText, isSavings, savingsInterestDay, savingsInterestMethod, bankPushAliases, creating)
            })
        }
    }
}
