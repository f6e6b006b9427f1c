package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopCategory
import com.alsafen.desktop.ledger.DesktopPayee
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.SplitLine

// Captured state and values that a transaction editor dialog's content lambda
// carries into its invoke body.
internal class TxEditorDialogLambda(
    private val txType: String,
    private val draftDelegate: MutableState<TxEditorState>,
    private val fromAccountLabel: String,
    private val toAccountLabel: String,
    private val differentCurrencies: Boolean,
    private val parsedAmount: Double,
    private val fromSymbol: String,
    private val crossRate: Double,
    private val toSymbol: String,
    private val sortedPayees: List<DesktopPayee>,
    private val canCreateRefs: Boolean,
    private val snapshot: LedgerSnapshot,
    private val allowAutofill: Boolean,
    private val accountManuallySelectedDelegate: MutableState<Boolean>,
    private val accounts: List<DesktopAccount>,
    private val amountTextDelegate: MutableState<String>,
    private val cats: List<DesktopCategory>,
    private val toAmountTextDelegate: MutableState<String>,
    private val autoCalcTargetDelegate: MutableState<Boolean>,
    private val otherEntries: Map<String, ByteArray>,
    private val attachPathsDelegate: MutableState<List<String>>,
    private val onApplyEntries: (Map<String, ByteArray>, String, String) -> Unit,
    private val backupJson: String,
    private val splitLinesDelegate: MutableState<List<SplitLine>>,
    private val splitAutoIdxDelegate: MutableState<Int>,
    private val title: String,
    private val pickerDelegate: MutableState<PickerKind>,
    private val debtDirectionManualDelegate: MutableState<Boolean>,
    private val useSplitDelegate: MutableState<Boolean>,
    private val createInitialDelegate: MutableState<String>,
    private val createSplitIndexDelegate: MutableState<Int>,
    private val createKindDelegate: MutableState<PickerKind>,
    private val classLabel: String,
    private val sessionAddedDelegate: MutableState<Set<String>>,
    private val splitPickerDelegate: MutableState<Pair<Int, PickerKind>>,
) : Function3<Any?, Any?, Any?, Any?>
