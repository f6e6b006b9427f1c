/*
 * Renders the body of the rename dialog: a heading, a single-line name field bound to nameField,
 * and a footer whose Save button and dismiss handler both end the edit. Pressing Enter and
 * clicking Save both call saveRename. It trims the typed name, builds a new entry map with
 * BooksMutator.rename and hands it, with the backup JSON and a localized notice, to
 * onApplyEntries, then clears editBook. Both paths are blocked while the name is blank.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.alsafen.desktop.ledger.BooksMutator
import com.alsafen.desktop.ledger.DesktopBookInfo

internal class BooksBlockRenameContent(
    private val nameField: MutableState<TextFieldValue>,
    private val renameFocus: FocusRequester,
    private val otherEntries: Map<String, ByteArray>,
    private val book: DesktopBookInfo,
    private val onApplyEntries: (Map<String, ByteArray>, String, String) -> Unit,
    private val backupJson: String,
    private val editBook: MutableState<DesktopBookInfo?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(DesktopStrings.t("Переименовать", "Rename"), fontWeight = FontWeight.SemiBold)
            val nameValue = nameField.value
            // Each edit is written back into nameField, so this body recomposes and recomputes
            // isBlank and the Save button's enabled flag.
            val onNameChange = remember(nameField) { { v: TextFieldValue -> nameField.value = v } }
            // isBlank treats whitespace-only text such as "   " as blank. It is checked on the
            // untrimmed text but gives the same result as saveRename's test on the trimmed name.
            val isBlank = nameField.value.text.isBlank()
            // Enter confirms the rename only while the name is not blank
            val onConfirm = remember(nameField, otherEntries, book, onApplyEntries, backupJson) {
                { saveRename(otherEntries, book, onApplyEntries, backupJson, nameField, editBook) }
            }
            // The field carries renameFocus, so code holding that requester can move the cursor
            // here when the dialog opens.
            OutlinedTextField(
                value = nameValue,
                onValueChange = onNameChange,
                modifier = Modifier.fillMaxWidth().focusRequester(renameFocus).enterToConfirm(!isBlank, onConfirm),
                label = { Text(DesktopStrings.t("Название", "Name")) },
                singleLine = true,
            )
            // The footer's Cancel closes the dialog through this handler without saving the name.
            val onDismiss = remember { { editBook.value = null } }
            GlassDialogFooter(onDismiss = onDismiss) {
                // Save is disabled on the same blank rule that gates Enter, so neither path can
                // submit an empty name.
                GlassFilledButton(
                    enabled = !nameField.value.text.isBlank(),
                    onClick = remember(nameField, otherEntries, book, onApplyEntries, backupJson) {
                        { saveRename(otherEntries, book, onApplyEntries, backupJson, nameField, editBook) }
                    },
                ) { Text(DesktopStrings.t("Сохранить", "Save")) }
            }
        }
    }
}

/** Renames [book] in the index; the dialog closes. */
internal fun saveRename(
    otherEntries: Map<String, ByteArray>,
    book: DesktopBookInfo,
    onApplyEntries: (Map<String, ByteArray>, String, String) -> Unit,
    backupJson: String,
    nameField: MutableState<TextFieldValue>,
    editBook: MutableState<DesktopBookInfo?>,
) {
    // Surrounding spaces are dropped before saving, so "  Cash  " is stored as "Cash".
    val name = nameField.value.text.trim()
    // Any caller passing blank text gets no rename, no notice, and an open dialog, because
    // editBook is not cleared.
    if (name.isBlank()) return
    onApplyEntries(BooksMutator.rename(otherEntries, book.id, name), backupJson, DesktopStrings.t("Книга переименована", "Book renamed"))
    // The dialog state is cleared only after the renamed entries have been handed to
    // onApplyEntries.
    editBook.value = null
}
