/*
 * Renders the red Delete button that confirms removing one book, as an object usable in a RowScope
 * slot. A click removes the book's entry from the entry map, reloads the books preferences from
 * their store, and passes the new map, the backup JSON and a localized notice to onApplyEntries.
 * It then sets confirmDelete to null.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.alsafen.desktop.ledger.BooksMutator
import com.alsafen.desktop.ledger.BooksPrefs
import com.alsafen.desktop.ledger.BooksPrefsStore
import com.alsafen.desktop.ledger.DesktopBookInfo

internal class BooksBlockDeleteButton(
    private val otherEntries: Map<String, ByteArray>,
    private val book: DesktopBookInfo,
    private val onApplyEntries: (Map<String, ByteArray>, String, String) -> Unit,
    private val backupJson: String,
    private val prefs: MutableState<BooksPrefs>,
    private val confirmDelete: MutableState<DesktopBookInfo?>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The cached click handler is rebuilt only when the entries, the book, the callback or the
        // backup JSON change.
        val onDelete = remember(otherEntries, book, onApplyEntries, backupJson) {
            {
                val restored = BooksMutator.delete(otherEntries, book.id)
                // Prefs are reloaded only after the deletion is computed.
                prefs.value = BooksPrefsStore.load()
                onApplyEntries(restored, backupJson, DesktopStrings.t("Книга удалена", "Book deleted"))
                // The pending book is cleared only after the new entries have been passed on.
                confirmDelete.value = null
            }
        }
        Button(
            onClick = onDelete,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
        ) { Text(DesktopStrings.t("Удалить", "Delete")) }
    }
}
