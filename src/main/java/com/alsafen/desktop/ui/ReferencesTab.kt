package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.refsearch.ReferenceSearch
import kotlinx.coroutines.delay

@Composable
fun ReferencesTab(
    snapshot: LedgerSnapshot,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    onApplyDelete: (String, String) -> Unit = onApplyJson,
    initialSection: RefsSection? = null,
    highlight: RefsHighlight? = null,
    onInitialSectionConsumed: () -> Unit = {},
    onHighlightConsumed: () -> Unit = {},
    onGoToHomeDate: ((Long) -> Unit)? = null,
) {
  // The explicit initialSection wins, then the stored section name. runCatching turns an unknown
  // stored name into null, so the fallback is PAYEES.
  var section by remember { mutableStateOf(initialSection ?: DesktopUiPrefs.refsSection()?.let { runCatching { RefsSection.valueOf(it) }.getOrNull() } ?: RefsSection.PAYEES) }
  // Entity id that should be visually marked on the current pane.
  var highlightId by remember { mutableStateOf<Long?>(null) }
  var query by remember { mutableStateOf("") }
  var budgetsListMode by remember { mutableStateOf(true) }
  val searchFocus = remember { FocusRequester() }
  // Search is offered everywhere except the budget entries view. BudgetsPane is given no query, so
  // a search box there would filter nothing.
  val showRefsSearch = section != RefsSection.BUDGETS || budgetsListMode
  var searchOpen by remember { mutableStateOf(false) }

  // Hides the search strip and clears the query.
  fun closeSearch() {
    searchOpen = false
    query = ""
  }

  // Shared "add" request. Incrementing it makes the active pane open its create dialog;
  // [consumeAdd] lets the pane drop the request once it has shown the dialog, so the next
  // Add click fires again.
  var addRequest by remember { mutableStateOf(0) }
  // Resetting to 0 means the next Add raises the counter from 0 to 1. The pane sees that as a
  // change even if the previous request was 1.
  val consumeAdd = { addRequest = 0 }

  // remember uses initialSection only on first composition, so this effect applies later requests.
  // Reporting consumption lets the caller clear it, so the same section can be requested again.
  LaunchedEffect(initialSection) {
    if (initialSection != null) {
      section = initialSection
      onInitialSectionConsumed()
    }
  }

  // This also runs on first composition, so the stored section always matches the shown one.
  // Closing search keeps one section's query from filtering the next.
  LaunchedEffect(section) {
    DesktopUiPrefs.setRefsSection(section.name)
    closeSearch()
  }

  // Switching budget views drops the query, because the entries view has no search field.
  LaunchedEffect(budgetsListMode) {
    if (section == RefsSection.BUDGETS) closeSearch()
  }

  // When the inline search strip opens (by icon or Ctrl+F) move focus into it so the field is live.
  LaunchedEffect(searchOpen) {
    // requestFocus throws if the requester is not attached yet, which can happen before the strip
    // is laid out.
    if (searchOpen) runCatching { searchFocus.requestFocus() }
  }

  // Handle cross-tab "show in reference" navigation.
  // Switch to the requested section, highlight the entity, auto-clear highlight after 3 s.
  LaunchedEffect(highlight) {
    // A null highlight means there is nothing to show.
    val h = highlight ?: return@LaunchedEffect
    closeSearch()
    section = h.section
    highlightId = h.entityId
    onHighlightConsumed()
    delay(3_000)
    // Clear only if no other highlight has replaced this one during the 3 s wait.
    if (highlightId == h.entityId) highlightId = null
  }

  // Filter for the entity-transactions dialog, set by the panes' "show transactions" actions.
  var entityTxs by remember { mutableStateOf<EntityTxFilter?>(null) }

  // onPreviewKeyEvent sees keys before its children do, so these shortcuts work even while a text
  // field has focus.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .onPreviewKeyEvent { e ->
        if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        when {
            // When search is unavailable, Ctrl+F returns false and passes through unhandled.
            // Ctrl+N works in every section and view.
            e.isCtrlPressed && e.key == Key.F && showRefsSearch -> {
              searchOpen = true
              // On the first Ctrl+F the field may not be composed yet, so this can fail. The
              // searchOpen effect requests focus again after composition.
              runCatching { searchFocus.requestFocus() }
              true
            }
            e.isCtrlPressed && e.key == Key.N -> {
              addRequest += 1
              true
            }
            else -> false
        }
      },
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // closeSearch runs in an effect after composition, so for one frame searchOpen can still be
      // true after search became unavailable. This check hides the strip in that frame.
      if (searchOpen && showRefsSearch) {
        IconButton(onClick = { closeSearch() }) { Icon(Icons.Default.Close, contentDescription = null) }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier =
                Modifier.weight(1f).focusRequester(searchFocus).onPreviewKeyEvent { e ->
                  if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) {
                    // The first Escape clears the text and the second closes the strip. Returning
                    // true keeps Escape from reaching outer handlers.
                    if (query.isNotEmpty()) query = "" else closeSearch()
                    true
                  } else {
                    false
                  }
                },
            placeholder = { Text(DesktopStrings.search()) },
            trailingIcon =
                if (query.isNotEmpty()) {
                  { TextButton(onClick = { query = "" }) { Text(DesktopStrings.clear()) } }
                } else {
                  null
                },
            singleLine = true,
        )
      } else {
        Text(
            DesktopStrings.tabReferences(),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.headlineSmall,
        )
        if (showRefsSearch) {
          HoverTipIconButton(
              tip = DesktopStrings.search(),
              onClick = { searchOpen = true },
              size = 40.dp,
              icon = { Icon(Icons.Default.Search, contentDescription = null) },
          )
        }
      }
      GlassAddButton(onClick = { addRequest += 1 })
    }
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      RefsSection.entries.forEach { s ->
        if (section == s) {
          Button(onClick = { section = s }) { Text(label(s), textAlign = TextAlign.Center) }
        } else {
          OutlinedButton(onClick = { section = s }) {
            Text(label(s), textAlign = TextAlign.Center)
          }
        }
      }
    }

    when (section) {
      RefsSection.BUDGETS -> {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (budgetsListMode) {
              // The current view's button is filled and does nothing when clicked.
              Button(onClick = {}) { Text(DesktopStrings.budgetsList()) }
              OutlinedButton(onClick = { budgetsListMode = false }) { Text(DesktopStrings.budgetsEntries()) }
            } else {
              OutlinedButton(onClick = { budgetsListMode = true }) { Text(DesktopStrings.budgetsList()) }
              Button(onClick = {}) { Text(DesktopStrings.budgetsEntries()) }
            }
          }
          if (budgetsListMode) {
            BudgetsDirectoryPane(
                snapshot = snapshot,
                backupJson = backupJson,
                onApplyJson = onApplyJson,
                query = query,
                addRequest = addRequest,
                consumeAdd = consumeAdd,
                false,
            )
          } else {
            BudgetsPane(
                snapshot = snapshot,
                backupJson = backupJson,
                onApplyJson = onApplyJson,
                onShowEntityTx = { row, from, to ->
                  entityTxs = EntityTxFilter(row.name) { tx -> row.matches(snapshot, tx) && tx.date in from..to }
                },
                addRequest = addRequest,
                consumeAdd = consumeAdd,
                false,
            )
          }
        }
      }
      RefsSection.CATEGORIES ->
          CategoriesPane(
              addRequest = addRequest,
              consumeAdd = consumeAdd,
              categories = snapshot.categories,
              query = query,
              backupJson = backupJson,
              onApplyJson = onApplyJson,
              onApplyDelete = onApplyDelete,
              highlightId = highlightId,
              onShowEntityTx = { id, name -> entityTxs = EntityTxFilter(name) { it.categoryId == id } },
          )
      RefsSection.PAYEES -> {
        // Ids of payees referenced by at least one transaction, by id or by name.
        val activePayeeIds =
            remember(snapshot.transactions, snapshot.payees) {
              val byId = HashSet<Long>()
              val byName = HashSet<String>()
              for (tx in snapshot.transactions) {
                tx.payeeId?.let { byId.add(it) }
                if (tx.payeeName.isNotBlank()) byName.add(tx.payeeName.lowercase())
              }
              snapshot.payees
                  .filter { payee -> payee.id in byId || payee.name.lowercase() in byName }
                  .map { it.id }
                  .toHashSet()
            }
        // Payees are filtered and sorted here, whereas the other panes receive the raw query.
        val filteredPayees =
            DisplaySort.sortedByName(
                ReferenceSearch.filter(snapshot.payees, query) { it.name },
            ) { it.name }
            // The virtual "no payee" row is offered when the query matches its name.
        val showNoPayee =
            ReferenceSearch.matchesAny(listOf("без контрагента", DesktopStrings.noPayee()), query)
        PayeesPane(
            addRequest = addRequest,
            consumeAdd = consumeAdd,
            payees = filteredPayees,
            activePayeeIds = activePayeeIds,
            backupJson = backupJson,
            onApplyJson = onApplyJson,
            onApplyDelete = onApplyDelete,
            highlightId = highlightId,
            showNoPayee = showNoPayee,
            noPayeeSearchActive = query.isNotBlank(),
            onShowEntityTx = { id, name -> entityTxs = EntityTxFilter(name) { it.payeeId == id } },
            onShowNoPayeeTx = {
              entityTxs =
                  EntityTxFilter(DesktopStrings.noPayee()) { it.payeeId == null }
            },
        )
      }
      RefsSection.PROJECTS ->
          ProjectsPane(
              addRequest = addRequest,
              consumeAdd = consumeAdd,
              projects = snapshot.projects,
              query = query,
              backupJson = backupJson,
              onApplyJson = onApplyJson,
              onApplyDelete = onApplyDelete,
              highlightId = highlightId,
              onShowEntityTx = { id, name -> entityTxs = EntityTxFilter(name) { it.projectId == id } },
          )
      RefsSection.CLASSIFICATIONS ->
          ClassificationsPane(
              addRequest = addRequest,
              consumeAdd = consumeAdd,
              classifications = snapshot.classifications,
              query = query,
              backupJson = backupJson,
              onApplyJson = onApplyJson,
              onApplyDelete = onApplyDelete,
              highlightId = highlightId,
              onShowEntityTx = { id, name -> entityTxs = EntityTxFilter(name) { it.classificationId == id } },
          )
    }
  }

  // Entity-transaction dialog — shared by BudgetsPane and every reference pane.
  entityTxs?.let { filter ->
    EntityOpsDialog(
        title = filter.title,
        snapshot = snapshot,
        backupJson = backupJson,
        onApplyJson = onApplyJson,
        onApplyDelete = onApplyDelete,
        predicate = filter.predicate,
        onDismiss = { entityTxs = null },
        onGoToHomeDate = onGoToHomeDate,
    )
  }
}
