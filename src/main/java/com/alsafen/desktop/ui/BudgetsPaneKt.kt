/*
 * Shows a searchable list of budgets from a ledger snapshot and sends create, edit and delete
 * actions through dialogs. Every change is computed on the backupJson text, through
 * RefsMutator.deleteBudget or saveBudget, and handed to onApplyJson with a toast message; the pane
 * never changes the snapshot itself, so the caller must pass back a fresh snapshot and backupJson.
 * Local state (editing, creating, menuFor, confirmDelete) decides which of the context menu,
 * delete confirmation and editor dialog is shown. A parent can open the editor in create mode by
 * changing addRequest.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopBudget
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.RefsMutator
import com.alsafen.desktop.theme.glassBorder
import com.alsafen.desktop.theme.textMuted

@Composable
@Suppress("AssignedValueIsNeverRead")
fun BudgetsDirectoryPane(
    snapshot: LedgerSnapshot,
    backupJson: String,
    onApplyJson: (json: String, message: String) -> Unit,
    query: String = "",
    addRequest: Int = 0,
    onAddConsumed: () -> Unit = {},
    showCreateButton: Boolean = true
) {
    // Kept as a MutableState object as well as a delegate, because saveBudget is given the state
    // holders themselves rather than their current values.
    val editingState = remember { mutableStateOf<DesktopBudget?>(null) }
    var editing by editingState
    val creatingState = remember { mutableStateOf(false) }
    var creating by creatingState
    // Runs again only when addRequest changes, and 0 means no request; for example, a parent
    // raising it from 0 to 1 opens the editor in create mode and is then told through
    // onAddConsumed. Passing the same number twice does not reopen it.
    LaunchedEffect(addRequest) {
        if (addRequest > 0) {
            creating = true
            editing = null
            onAddConsumed()
        }
    }
    // Budget whose context menu is open after a secondary press; null keeps the menu closed.
    var menuFor by remember { mutableStateOf<DesktopBudget?>(null) }
    // Budget waiting for delete confirmation; deletion itself happens only from that dialog's
    // button.
    var confirmDelete by remember { mutableStateOf<DesktopBudget?>(null) }
    
    val dateFmt = remember { java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy") }
    
    // Recomputed only when one of these keys changes; any other snapshot change reuses the cached
    // list.
    val filtered = remember(snapshot.budgets, snapshot.categories, snapshot.classifications, query) {
        // The normalized form is used for the empty check and the type-word match, while
        // matchesAny receives the raw query.
        val q = com.alsafen.refsearch.ReferenceSearch.normalize(query)
        if (q.isEmpty()) {
            snapshot.budgets
        } else {
            snapshot.budgets.filter { b ->
                // Budget type words also match, in either direction of containment
                val typeWords = if (b.budgetType.equals("INCOME", true)) listOf("доход", "income") else listOf("расход", "expense")
                // A budget passes if its title or period label matches, or if a type word and the
                // query contain each other. For example, if the normalized query is "exp",
                // "expense" contains it, so every budget that is not INCOME passes.
                com.alsafen.refsearch.ReferenceSearch.matchesAny(
                    listOf(b.title(snapshot), b.periodLabel(snapshot)),
                    query,
                ) || typeWords.any { it.contains(q) || q.contains(it) }
            }
        }
    }

    GlassCard(modifier = Modifier.fillMaxSize()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(DesktopStrings.t("Бюджеты", "Budgets"), fontWeight = FontWeight.SemiBold)
                if (showCreateButton) Button(onClick = { creating = true; editing = null }) { Text(DesktopStrings.t("Добавить", "Add")) }
            }
            
            // Separates having no budgets at all from a query that filtered every budget out.
            if (snapshot.budgets.isEmpty()) {
                Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                    Text(DesktopStrings.t("Нет бюджетов", "No budgets"), color = textMuted)
                }
            } else if (filtered.isEmpty()) {
                Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                    Text(DesktopStrings.nothingFound(), color = textMuted)
                }
            } else {
                // A startDate of 0 or less is shown as a dash; otherwise the epoch millis are
                // turned into a date in the system default zone.
                filtered.forEach { b ->
                    val start = if (b.startDate > 0L) java.time.Instant.ofEpochMilli(b.startDate).atZone(java.time.ZoneId.systemDefault()).toLocalDate().format(dateFmt) else "—"
                    val recur = if (b.isRecurring) DesktopStrings.t(" · повтор", " · recurring") else ""
                    // A secondary press opens the context menu, and a primary click opens the
                    // editor for this budget and clears create mode.
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .onSecondaryPress(b.id) { menuFor = b }
                            .clickable { creating = false; editing = b }
                            .padding(vertical = 6.dp)
                    ) {
                        Text(b.title(snapshot), fontWeight = FontWeight.Medium)
                        Text(b.periodLabel(snapshot), color = textMuted, style = MaterialTheme.typography.bodySmall)
                        // Any budgetType other than INCOME, in any letter case, is labeled as an
                        // expense.
                        Text("$start$recur · ${if (b.budgetType.equals("INCOME", true)) DesktopStrings.income() else DesktopStrings.expense()}", color = textMuted, style = MaterialTheme.typography.bodySmall)
                    }
                    HorizontalDivider(color = glassBorder)
                }
            }
        }
    }
    
    // Edit clears create mode before opening the editor; Delete only moves the budget to
    // confirmation and closes the menu.
    menuFor?.let { b ->
        GlassMenuDialog(
            title = b.title(snapshot),
            items = listOf(
                GlassMenuItem(DesktopStrings.editVerb(), Icons.Default.Edit) { creating = false; editing = b; menuFor = null },
                GlassMenuItem(DesktopStrings.delete(), Icons.Default.Delete, color = MaterialTheme.colorScheme.error) {
                    confirmDelete = b
                    menuFor = null
                }
            ),
            onDismiss = { menuFor = null }
        )
    }
    
    confirmDelete?.let { b ->
        Dialog(onDismissRequest = { confirmDelete = null }) {
            GlassCard(modifier = Modifier.widthIn(min = 340.dp, max = 460.dp)) {
                Column(modifier = Modifier.padding(horizontal = 28.dp, vertical = 22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(DesktopStrings.deleteBudgetTitle(b.title(snapshot)), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Text(DesktopStrings.deletePermanentlyPatternGender(true), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                        OutlinedButton(onClick = { confirmDelete = null }) { Text(DesktopStrings.cancel()) }
                        Button(
                            onClick = {
                                runCatching { RefsMutator.deleteBudget(backupJson, b.id) }
                                    .onSuccess { next ->
                                        onApplyJson(next, budgetDeletedToast())
                                        confirmDelete = null
                                    }
                                    .onFailure { err ->
                                        onApplyJson(backupJson, DesktopStrings.deleteErrorMessage(err.message))
                                    }
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                        ) { Text(DesktopStrings.delete()) }
                    }
                }
            }
        }
    }
    
    // Both the Add button and the edit paths set creating and editing together, so only one mode
    // is active at a time.
    val isEditorOpen = creating || editing != null
    if (isEditorOpen) {
        // The onSave lambda reorders the editor's arguments to match saveBudget's parameter order.
        BudgetEditorDialog(
            snapshot = snapshot,
            initial = editing,
            creating = creating,
            onDismiss = { creating = false; editing = null },
            onSave = { amount, type, catIds, period, startMs, classId, projectId, recurring, payeeId ->
                saveBudget(backupJson, creatingState, editingState, onApplyJson, amount, period, type, catIds, projectId, classId, payeeId, recurring, startMs)
            },
            onDelete = if (!creating && editing != null) {
                {
                    // Only built for an existing budget in edit mode; in create mode null is
                    // passed. editing is read when the delete runs, not when the lambda was built.
                    // On success, clearing editing closes the editor, because creating is already
                    // false.
                    runCatching {
                        RefsMutator.deleteBudget(backupJson, editing!!.id)
                    }.onSuccess { json ->
                        onApplyJson(json, budgetDeletedToast())
                        editing = null
                    }.onFailure { err ->
                        onApplyJson(backupJson, DesktopStrings.deleteErrorMessage(err.message))
                    }
                }
            } else null
        )
    }
}
