/*
 * Draws the Save button in the footer of the quick-template editor dialog, using form state handed
 * in by the dialog. Plain values such as canSave, name and isTransfer stay fixed for each
 * instance, while the other fields are MutableState holders. A click forwards all of them to
 * saveTemplate, and the button stays disabled while canSave is false.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alsafen.desktop.ledger.DesktopQuickTemplate
import com.alsafen.desktop.theme.AccentGreen
import androidx.compose.material3.Text

/**
 * initial is nullable and is passed to saveTemplate as it is, whether or not it is null.
 */
internal class QuickTemplateEditorDialogFooterAction(
    private val canSave: Boolean,
    private val amountText: MutableState<String>,
    private val targetAmountText: MutableState<String>,
    private val onSave: (DesktopQuickTemplate) -> Unit,
    private val initial: DesktopQuickTemplate?,
    private val name: String,
    private val isTransfer: Boolean,
    private val type: MutableState<String>,
    private val accountId: MutableState<Long>,
    private val toAccountId: MutableState<Long?>,
    private val note: MutableState<String>,
    private val categoryId: MutableState<Long?>,
    private val categoryName: MutableState<String>,
    private val payeeId: MutableState<Long?>,
    private val payeeName: MutableState<String>,
    private val projectId: MutableState<Long?>,
    private val projectName: MutableState<String>,
    private val classificationId: MutableState<Long?>,
    private val classificationName: MutableState<String>,
    private val capitalLabel: MutableState<String>,
    private val debtDirection: MutableState<String?>,
) {
    // Save button of the editor dialog footer; the click handler is remembered against every input it reads.
    @Composable
    fun RowScope.Content() {
        val colors = ButtonDefaults.buttonColors(containerColor = AccentGreen)
        // remember rebuilds the lambda only when a key changes by equality. For the MutableState
        // keys that means a different holder, not new text, so typing does not rebuild it.
        Button(
            onClick = remember(
                canSave, amountText, targetAmountText, onSave, initial, name, isTransfer, type,
                accountId, toAccountId, note, categoryId, categoryName, payeeId, payeeName,
                projectId, projectName, classificationId, classificationName, capitalLabel, debtDirection,
            ) {
                {
                    // Arguments follow saveTemplate's parameter order, not the constructor's.
                    // amountText and targetAmountText move to after isTransfer, so reorder with
                    // care.
                    saveTemplate(
                        canSave, onSave, initial, name, isTransfer, amountText, targetAmountText, type,
                        accountId, toAccountId, note, categoryId, categoryName, payeeId, payeeName,
                        projectId, projectName, classificationId, classificationName, capitalLabel, debtDirection,
                    )
                }
            },
            enabled = canSave,
            colors = colors,
            content = { Text(DesktopStrings.save()) },
        )
    }
}
