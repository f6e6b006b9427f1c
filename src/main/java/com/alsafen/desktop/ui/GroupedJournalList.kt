/*
 * Shows a list of journal items as a lazily scrolled column grouped by local calendar day, with a
 * sticky header for each day. Single transactions are drawn by the row lambda the caller supplies.
 * Split groups are drawn by SplitGroupRow as one collapsible summary row, with their parts shown
 * beneath it when the group is expanded. Expansion state is kept locally as a set of group ids,
 * while selection is owned by the caller and only reported through onToggleIds. A day header's
 * calendar button opens a date dialog, and the picked instant is passed to scrollToNearestDay
 * along with the day keys and the header index map; dayStartNearest finds the key closest to a
 * picked day's local midnight.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.JournalItem
import com.alsafen.desktop.ledger.TxCardFormat
import com.alsafen.desktop.ledger.groupJournalByDay
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.expenseColor
import com.alsafen.desktop.theme.incomeColor
import com.alsafen.desktop.theme.textMuted

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * The OptIn is needed for stickyHeader. Selection lives with the caller: selectedIds is read only
 * and changes go back as id lists through onToggleIds. The running balance maps are looked up by
 * transaction id for single rows and split parts, and by splitGroupId for group summary rows. A
 * missing entry yields null, and no balance is passed for that row.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GroupedJournalList(
    items: List<JournalItem>,
    listState: LazyListState = rememberLazyListState(),
    selectionMode: Boolean = false,
    selectedIds: Set<Long> = emptySet(),
    onToggleIds: (List<Long>) -> Unit = {},
    highlightedId: Long? = null,
    highlightedGroupId: String? = null,
    accountColors: Map<Long, Int> = emptyMap(),
    emptyText: String = DesktopStrings.t("Нет операций", "No transactions"),
    runningBalanceByTxId: Map<Long, Double> = emptyMap(),
    runningBalanceByGroupId: Map<String, Double> = emptyMap(),
    balanceSymbol: String = "",
    currencySymbols: Map<String, String> = emptyMap(),
    selectionExpandsSplits: Boolean = true,
    row: @Composable (
        tx: DesktopTransaction,
        selectionMode: Boolean,
        selected: Boolean,
        onToggleSelect: () -> Unit,
        highlighted: Boolean,
        runningBalance: Double?,
    ) -> Unit,
    /** ПКМ по группе сплита. */
    onSecondarySplitGroup: (JournalItem.SplitGroup) -> Unit = {},
) {
    // groupJournalByDay runs again only when items changes. Its result is a list of pairs, each
    // holding a day key in epoch milliseconds and that day's items; the pairs are destructured
    // below and read with .first.
    val byDay = remember(items) { groupJournalByDay(items) }
    val dayKeys = remember(byDay) { byDay.map { it.first } }
    // начало дня (мс) → индекс заголовка дня в общем списке (заголовок + элементы дня)
    val dateToFirstIndex = remember(byDay) {
        // Builds the flat LazyColumn index of each day header by adding up one header plus that
        // day's items. For example, with days A (3 items) and B (2 items), A maps to 0, A's items
        // take 1..3, and B maps to 4. The LinkedHashMap keeps the days in byDay order.
        val m = LinkedHashMap<Long, Int>()
        var idx = 0
        for ((day, list) in byDay) { m[day] = idx; idx += 1 + list.size }
        m
    }
    var showDatePicker by remember { mutableStateOf(false) }
    // Starts at the current time, but a header's calendar button overwrites it with that header's
    // day before the dialog opens.
    var pickerInitial by remember { mutableStateOf(System.currentTimeMillis()) }
    val scope = rememberCoroutineScope()

    // Раскрытые группы сплитов (по splitGroupId).
    var expandedGroups by remember { mutableStateOf(setOf<String>()) }

    // Подсвеченную группу раскрываем автоматически.
    LaunchedEffect(highlightedGroupId) {
        // A null id leaves the set unchanged. The effect runs again only when the id changes, so a
        // highlighted group that the user collapses stays collapsed until a different group is
        // highlighted.
        val gid = highlightedGroupId ?: return@LaunchedEffect
        expandedGroups = expandedGroups + gid
    }

    // The remembered state above is created before this early return. An empty list shows only
    // emptyText, so the list, the scrollbar and the date dialog are not composed.
    if (items.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(emptyText, color = textMuted)
        }
        return
    }

    Box(Modifier.fillMaxSize()) {
        // The end padding leaves room for the VerticalScrollbar, which is aligned to the end of
        // the same Box.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(end = 12.dp),
            state = listState,
            contentPadding = PaddingValues(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Headers and items are emitted in the same order dateToFirstIndex counts them. If
            // another kind of item were added here, the indices used for date jumps would shift.
            byDay.forEach { (day, dayItems) ->
                stickyHeader(key = "day-$day") {
                    // The day key is turned into a date in the system zone. LocalDate.now() is
                    // read on each composition, so the labels follow the current date.
                    val date = remember(day) { Instant.ofEpochMilli(day).atZone(ZoneId.systemDefault()).toLocalDate() }
                    val today = LocalDate.now()
                    // If today is the 10th, the header for the 9th shows Yesterday, and the header
                    // for the 8th shows the full date. The pattern's locale follows the same
                    // language choice as DesktopStrings.
                    val dayLabel = when (date) {
                        today -> DesktopStrings.t("Сегодня", "Today")
                        today.minusDays(1) -> DesktopStrings.t("Вчера", "Yesterday")
                        else -> date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale(DesktopStrings.t("ru", "en"))))
                    }
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
                        shadowElevation = 1.dp,
                    ) {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The weight pushes the calendar button to the end of the header row.
                            Text(
                                dayLabel,
                                style = MaterialTheme.typography.labelMedium,
                                color = textMuted,
                                modifier = Modifier.weight(1f),
                            )
                            // Иконка календаря — открыть диалог даты поверх списка.
                            androidx.compose.material3.IconButton(
                                onClick = { pickerInitial = day; showDatePicker = true },
                            ) {
                                Icon(
                                    Icons.Default.DateRange,
                                    contentDescription = DesktopStrings.t("К дате", "Go to date"),
                                    tint = textMuted,
                                )
                            }
                        }
                    }
                }
                // Keys must be unique across the whole LazyColumn. The tx- and group- prefixes
                // keep a transaction id from clashing with a split group id that has the same
                // text.
                items(
                    dayItems,
                    key = { item ->
                        when (item) {
                            is JournalItem.Single -> "tx-${item.tx.id}"
                            is JournalItem.SplitGroup -> "group-${item.splitGroupId}"
                        }
                    },
                ) { item ->
                    when (item) {
                        is JournalItem.Single -> {
                            // A single row is selected when its id is in selectedIds, and its
                            // toggle reports a list with just that one id.
                            val tx = item.tx
                            row(
                                tx,
                                selectionMode,
                                tx.id in selectedIds,
                                { onToggleIds(listOf(tx.id)) },
                                tx.id == highlightedId,
                                runningBalanceByTxId[tx.id],
                            )
                        }
                        is JournalItem.SplitGroup -> {
                            // partIds is computed once per composition and used both to decide
                            // selection and to report toggles. For example, with parts 5 and 6 and
                            // selectedIds {5}, the group is not selected. A group with no parts is
                            // never selected.
                            val expanded = item.splitGroupId in expandedGroups
                            val partIds = item.parts.map { it.id }
                            // The account colour Int is widened and masked to its low 32 bits so
                            // that Color(Long) reads it as ARGB without sign extension. For
                            // example, -1 becomes 0xFFFFFFFF, which is opaque white.
                            SplitGroupRow(
                                group = item,
                                selectionMode = selectionMode,
                                selected = partIds.isNotEmpty() && partIds.all { it in selectedIds },
                                expanded = expanded,
                                highlighted = item.splitGroupId == highlightedGroupId,
                                accountTint = accountColors[item.first.accountId]?.let { Color(it.toLong() and 0xFFFFFFFFL) },
                                runningBalance = runningBalanceByGroupId[item.splitGroupId],
                                balanceSymbol = balanceSymbol,
                                currencySymbols = currencySymbols,
                                onToggleExpand = { expandedGroups = if (expanded) expandedGroups - item.splitGroupId else expandedGroups + item.splitGroupId },
                                onToggleSelect = {
                                    onToggleIds(partIds)
                                    // При выделении группа раскрывается, если так задано.
                                    val wasSelected = partIds.isNotEmpty() && partIds.all { it in selectedIds }
                                    if (selectionExpandsSplits && !expanded && !wasSelected) {
                                        // wasSelected reads the selectedIds captured in this
                                        // composition, before the caller applies the toggle. So
                                        // the group auto-expands only when a collapsed, not fully
                                        // selected group is being selected and
                                        // selectionExpandsSplits is on.
                                        expandedGroups = expandedGroups + item.splitGroupId
                                    }
                                },
                                onSecondaryClick = { onSecondarySplitGroup(item) },
                            )
                            // Expanded parts are drawn inside the group's own lazy item, under its
                            // summary row. They share the group's key and do not change the header
                            // indices used for date jumps.
                            if (expanded) {
                                item.parts.forEach { tx ->
                                    row(
                                        tx,
                                        selectionMode,
                                        tx.id in selectedIds,
                                        { onToggleIds(listOf(tx.id)) },
                                        tx.id == highlightedId,
                                        runningBalanceByTxId[tx.id],
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // The scrollbar and the LazyColumn share listState, so scrolling by the date picker moves
        // the scrollbar too.
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(listState),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 4.dp),
        )
    }

    // The dialog closes before the scroll starts. The scroll runs in the composable's coroutine
    // scope and uses the day keys and header index map remembered for the current byDay.
    if (showDatePicker) {
        DesktopDatePickerDialog(
            initialDateMillis = pickerInitial,
            onDateSelected = { ms ->
                showDatePicker = false
                scope.launch { scrollToNearestDay(ms, dayKeys, dateToFirstIndex, listState) }
            },
            onDismiss = { showDatePicker = false },
        )
    }
}

/**
 * Draws a split group's summary from its first part (type, payee, category, note, account,
 * currency) together with group.totalAmount and the number of parts. It holds no state beyond
 * hover: selection, expansion and secondary presses are all passed up to the caller.
 */
@Composable
private fun SplitGroupRow(
    group: JournalItem.SplitGroup,
    selectionMode: Boolean,
    selected: Boolean,
    expanded: Boolean,
    highlighted: Boolean = false,
    accountTint: Color? = null,
    runningBalance: Double?,
    balanceSymbol: String,
    currencySymbols: Map<String, String>,
    onToggleExpand: () -> Unit,
    onToggleSelect: () -> Unit,
    onSecondaryClick: () -> Unit,
) {
    val first = group.first
    // The type is compared ignoring case. Any type other than INCOME gets the expense colour, but
    // only EXPENSE gets a minus sign below, so another type is shown in the expense colour with no
    // sign.
    val amountColor = if (first.type.equals("INCOME", ignoreCase = true)) incomeColor() else expenseColor()
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Border order: a highlighted row gets a thick accent border, an untinted row gets a faint
    // outline, and a tinted row gets no border.
    Row(
        Modifier
            .fillMaxWidth()
            .hoverable(interaction)
            .border(
                width = if (highlighted) 5.dp else if (accountTint == null) 1.dp else 0.dp,
                color = if (highlighted) accentGreen else if (accountTint == null) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.22f) else Color.Transparent,
                shape = RoundedCornerShape(12.dp),
            )
            .background(
                when {
                    // Background order: selection counts only in selection mode, then highlight,
                    // then hover, then the account tint. So hovering hides the tint, but it does
                    // not change a selected or highlighted row.
                    selected && selectionMode -> accentGreen.copy(alpha = 0.12f)
                    highlighted -> accentGreen.copy(alpha = 0.08f)
                    hovered -> androidx.compose.material3.MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
                    accountTint != null -> accountTint
                    else -> Color.Transparent
                },
                shape = RoundedCornerShape(12.dp),
            )
            .onSecondaryPress(key = group.splitGroupId) { onSecondaryClick() }
            .clickable {
            // In selection mode a click toggles selection; otherwise it only expands or collapses
            // the group.
            if (selectionMode) onToggleSelect() else onToggleExpand()
        }.padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selectionMode) {
            // The checkbox calls the same onToggleSelect as clicking the row, so both take the
            // same path, including auto-expansion.
            Checkbox(checked = selected, onCheckedChange = { onToggleSelect() })
        }
        val splitLabel = DesktopStrings.t("Сплит", "Split")
        Icon(
            imageVector = Icons.Default.Layers,
            contentDescription = splitLabel,
            tint = accentGreen,
            modifier = Modifier.padding(end = 8.dp),
        )
        Column(modifier = Modifier.weight(1f)) {
            // The title falls back from payee to category to the Split label when earlier values
            // are blank.
            val title = first.payeeName.ifBlank { first.categoryName }.ifBlank { splitLabel }
            Text(title, fontWeight = FontWeight.Medium)
            val parts = group.parts.size
            // Русская форма множественного числа для «часть».
            val partsRu = when {
                // Trace: 1 and 21 give часть; 2, 3, 4 and 22 give части; 11 to 14, 5 to 20, 25 and
                // 0 give частей. For 12, 12 % 10 is 2, but 12 % 100 falls in 12..14, so it ends up
                // in the last branch.
                parts % 10 == 1 && parts % 100 != 11 -> "$parts часть"
                parts % 10 in 2..4 && parts % 100 !in 12..14 -> "$parts части"
                else -> "$parts частей"
            }
            val partsLabel = DesktopStrings.t(
                partsRu,
                if (parts == 1) "1 part" else "$parts parts",
            )
            // The group note is added only when it is not blank, and it is followed by the account
            // name and the part count.
            val subtitleParts = buildList {
                if (first.splitGroupNote.isNotBlank()) add(first.splitGroupNote)
                add(first.accountName)
                add(partsLabel)
            }
            Text(
                subtitleParts.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = textMuted,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // The currency code is used when no symbol is mapped. When the sign is empty, trim
            // removes the leading space it leaves.
            val symbol = currencySymbols[first.currencyCode] ?: first.currencyCode
            val sign = if (first.type.equals("EXPENSE", ignoreCase = true)) "-" else ""
            Text(
                text = "$sign $symbol ${TxCardFormat.formatAmount(group.totalAmount)}".trim(),
                color = amountColor,
                fontWeight = FontWeight.SemiBold,
            )
            if (runningBalance != null) {
                // The balance uses balanceSymbol, or the group's currency code when balanceSymbol
                // is blank. It is shown only when the caller gave a balance for this group id.
                val cur = balanceSymbol.ifBlank { first.currencyCode }
                Text(
                    "$cur ${TxCardFormat.formatAmount(runningBalance)}",
                    fontSize = 12.sp,
                    color = textMuted.copy(alpha = 0.6f),
                )
            }
        }
        // The chevron only shows the expanded state; it has no content description and no click
        // handler of its own.
        Icon(
            if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
            contentDescription = null,
            tint = textMuted,
            modifier = Modifier.padding(start = 4.dp),
        )
    }
}

/**
 * Ближайший к локальной полуночи дня [millis] ключ из [keys]; null, если ключей нет.
 */
internal fun dayStartNearest(millis: Long, keys: List<Long>): Long? {
    // An empty key list gives null before any time zone work is done.
    if (keys.isEmpty()) return null
    val zone = java.time.ZoneId.systemDefault()
    val d = java.time.Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()
    // The picked instant is moved to local midnight of its day in the system zone. For example, a
    // pick on the afternoon of day 4 becomes day 4 at 00:00.
    val target = d.atStartOfDay(zone).toInstant().toEpochMilli()
    // The closest key by absolute distance wins. With keys for day 5 and day 2, the target day 4
    // is one day from day 5 and two days from day 2, so day 5 is returned. On a tie, minByOrNull
    // keeps the earlier key in the list.
    return keys.minByOrNull { kotlin.math.abs(it - target) }
}
