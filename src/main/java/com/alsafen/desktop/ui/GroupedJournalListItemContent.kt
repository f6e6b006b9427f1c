/*
 * Renders one entry of a lazy journal list by its index, as either a plain transaction row or a
 * split-group header that can expand into indented rows for its parts. Selection, highlight,
 * running balances and account colours arrive as read-only maps and sets, and selection and
 * secondary clicks go out through callbacks. Expansion is the exception: the class writes it
 * straight into the shared expandedGroups state. Every entry, and every expanded part, is followed
 * by a divider.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.JournalItem
import com.alsafen.desktop.theme.glassBorder

/**
 * The row lambda takes the transaction, selection mode, selected flag, toggle callback, a Boolean
 * that is always passed false here, and that row's running balance.
 */
internal class GroupedJournalListItemContent(
    private val items: List<JournalItem>,
    private val row: @Composable (
        DesktopTransaction,
        Boolean,
        Boolean,
        () -> Unit,
        Boolean,
        Double?,
    ) -> Unit,
    private val selectionMode: Boolean,
    private val selectedIds: Set<Long>,
    private val onToggleIds: (Set<Long>) -> Unit,
    private val runningBalanceByTxId: Map<Long, Double?>,
    private val highlightedGroupId: String?,
    private val accountColors: Map<String, Int>,
    private val runningBalanceByGroupId: Map<String, Double?>,
    private val balanceSymbol: String,
    private val currencySymbols: Map<String, String>,
    private val onSecondarySplitGroup: (JournalItem.SplitGroup) -> Unit,
    private val expandedGroups: MutableState<Set<String>>,
    private val highlightedId: Long?,
    private val selectionExpandsSplits: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since an out-of-range index throws.
        when (val item = items[index]) {
            is JournalItem.Single -> {
                val isSelected = item.tx.id in selectedIds
                // The lambda is rebuilt only when the callback or the transaction changes, and a
                // single row toggles just its own id.
                val onToggle = remember(onToggleIds, item.tx) {
                    { onToggleIds(setOf(item.tx.id)) }
                }
                row(
                    item.tx,
                    selectionMode,
                    isSelected,
                    onToggle,
                    false,
                    runningBalanceByTxId[item.tx.id],
                )
                HorizontalDivider(color = glassBorder)
            }
            is JournalItem.SplitGroup -> {
                val expanded = item.splitGroupId in expandedGroups.value
                // The isNotEmpty check keeps an empty group from counting as selected, because
                // all() returns true on an empty list.
                val allSelected = item.allIds.all { it in selectedIds } && item.allIds.isNotEmpty()
                // The group is highlighted when its own id matches, or when any of its member
                // transactions is the highlighted one.
                val isGroupHighlighted =
                    item.splitGroupId == highlightedGroupId ||
                        item.allIds.any { it == highlightedId }
                val rawAcctColor = accountColors[item.first.accountId]
                // A stored colour of 0 counts as unset and gives no tint. Any other value is drawn
                // at 14% opacity.
                val groupTint: Color? = rawAcctColor
                    ?.takeIf { it != 0 }
                    ?.let { Color(it).copy(alpha = 0.14f) }
                val groupBalance = runningBalanceByGroupId[item.splitGroupId]
                // Keying on expanded keeps the captured flag current. Each toggle assigns a new
                // set, removing the id if the group was expanded and adding it if not, so the
                // state sees a change.
                val expandAction = remember(expanded, item) {
                    {
                        expandedGroups.value =
                            if (expanded) expandedGroups.value - item.splitGroupId
                            else expandedGroups.value + item.splitGroupId
                    }
                }
                // The group's ids are sent together, and the caller decides whether to add or
                // remove them.
                val selectAction = remember(onToggleIds, item) {
                    { onToggleIds(item.allIds.toSet()) }
                }
                val secondaryAction = remember(onSecondarySplitGroup, item) {
                    { onSecondarySplitGroup(item) }
                }
                SplitGroupRow(
                    group = item,
                    selectionMode = selectionMode,
                    allSelected = allSelected,
                    expanded = expanded,
                    isHighlighted = isGroupHighlighted,
                    groupTint = groupTint,
                    groupBalance = groupBalance,
                    balanceSymbol = balanceSymbol,
                    currencySymbols = currencySymbols,
                    onExpandToggle = expandAction,
                    onSelectToggle = selectAction,
                    onSecondaryClick = secondaryAction,
                )
                HorizontalDivider(color = glassBorder)
                // Parts are shown only while the group id is in expandedGroups. Each part is
                // indented 24dp.
                if (expanded) {
                    item.parts.forEach { part ->
                        Box(modifier = Modifier.padding(start = 24.dp)) {
                            // In that mode a part appears selected only when every id in its group
                            // is selected.
                            val partSelected =
                                if (selectionExpandsSplits) allSelected else part.id in selectedIds
                            // With selectionExpandsSplits a part toggles its whole group.
                            val toggle = remember(
                                onToggleIds,
                                item,
                                part,
                                selectionExpandsSplits,
                            ) {
                                {
                                    onToggleIds(
                                        if (selectionExpandsSplits) item.allIds.toSet() else setOf(part.id)
                                    )
                                }
                            }
                            // Each part row gets its own per-transaction running balance, not the
                            // group balance.
                            row(
                                part,
                                selectionMode,
                                partSelected,
                                toggle,
                                false,
                                runningBalanceByTxId[part.id],
                            )
                        }
                        HorizontalDivider(color = glassBorder)
                    }
                }
            }
        }
    }
}
