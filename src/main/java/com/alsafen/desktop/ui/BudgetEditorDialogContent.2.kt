package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.LedgerSnapshot

/** Body of the budget editor dialog: the scrollable fields above the footer actions. */
internal class BudgetEditorDialogContent(
    val onDismiss: () -> Unit,
    val creating: Boolean,
    val startLabel: String,
    val catLabel: String,
    val classLabel: String,
    val amountState: MutableState<String>,
    val recurringState: MutableState<Boolean>,
    val showDatePickerState: MutableState<Boolean>,
    val periodChoices: List<Pair<String, String>>,
    val periodState: MutableState<String>,
    val typeState: MutableState<String>,
    val payeeIdState: MutableState<Long>,
    val snapshot: LedgerSnapshot,
    val showPayeePickerState: MutableState<Boolean>,
    val showCatPickerState: MutableState<Boolean>,
    val projectIdState: MutableState<Long>,
    val showProjectPickerState: MutableState<Boolean>,
    val classificationIdState: MutableState<Long>,
    val showClassPickerState: MutableState<Boolean>,
    val onDelete: () -> Unit,
    val selectedCatsState: MutableState<Set<Long>>,
    val onSave: (Double, String, String, String, Long, Long, Long, Boolean, Long) -> Unit,
    val startDateMsState: MutableState<Long>,
    val limitOk: Boolean,
    val confirmDeleteState: MutableState<Boolean>,
) {

    /**
     * Renders the dialog body. Each helper is built and invoked in place with (), and it receives
     * the state holders themselves rather than their current values.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Capped at 520 dp so that a long form scrolls inside this region instead of pushing
            // the footer out of the dialog. Fields are spaced 8 dp apart.
            ScrollableColumnWithBar(
                modifier = Modifier.heightIn(max = 520.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = {
                    BudgetEditorFields(
                        creating,
                        startLabel,
                        catLabel,
                        classLabel,
                        amountState,
                        recurringState,
                        showDatePickerState,
                        periodChoices,
                        periodState,
                        typeState,
                        payeeIdState,
                        snapshot,
                        showPayeePickerState,
                        showCatPickerState,
                        projectIdState,
                        showProjectPickerState,
                        classificationIdState,
                        showClassPickerState
                    )()
                }
            )
            // The footer sits outside the scrolling region, so its actions stay in view however
            // far the fields are scrolled. The actions share the state holders the fields write
            // to, so saving reads whatever was last entered.
            GlassDialogFooter(
                onDismiss = onDismiss,
                actions = {
                    BudgetEditorFooterActions(
                        onDelete,
                        amountState,
                        selectedCatsState,
                        onSave,
                        periodState,
                        typeState,
                        projectIdState,
                        classificationIdState,
                        payeeIdState,
                        recurringState,
                        startDateMsState,
                        limitOk,
                        confirmDeleteState,
                        creating
                    )()
                }
            )
        }
    }
}
