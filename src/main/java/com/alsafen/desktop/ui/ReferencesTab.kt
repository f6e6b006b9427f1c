/*
 * Renders the References tab of the desktop ledger, where payees, categories, projects,
 * classifications, currencies and budgets are listed, searched and edited. ReferencesTab owns the
 * state the panes share: the current section, the search query, the add-request counter, the
 * cross-tab highlight and the filter for the entity-transactions dialog. It passes this state down
 * to the panes as values and callbacks. The category, payee, project and classification panes edit
 * through RefsMutator calls, each of which takes the current backup JSON and returns a new one.
 * The pane hands that new JSON, with a toast text, to onApplyJson or onApplyDelete. RefTreeRows
 * draws the hierarchical lists, and the small read/write helpers near the end wrap MutableState
 * objects for editor, menu, selection and search state.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.foundation.background
import com.alsafen.desktop.theme.accentGreen
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopBudgetMatch
import com.alsafen.desktop.ledger.DesktopBudgetRow
import com.alsafen.desktop.ledger.DesktopCategory
import com.alsafen.desktop.ledger.DesktopCategoryScope
import com.alsafen.desktop.ledger.DesktopClassification
import com.alsafen.desktop.ledger.DesktopPayee
import com.alsafen.desktop.ledger.DesktopProject
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.RefsMutator
import com.alsafen.desktop.theme.textMuted
import com.alsafen.desktop.theme.textPrimary
import com.alsafen.desktop.ui.DesktopStrings.t
import com.alsafen.refsearch.ReferenceSearch
import kotlinx.coroutines.delay

/**
 * Top-level composable of the tab. The keyboard shortcuts, the header, the section buttons and the
 * active pane all read the same remembered state. A Ctrl+N press, the Add button and a pane's
 * create dialog meet through addRequest. A pane's "show transactions" action meets the single
 * EntityOpsDialog through entityTxsState. onApplyDelete defaults to onApplyJson, so a caller that
 * doesn't separate deletes gets both through one callback. initialSection and highlight are
 * one-shot requests: the tab acts on each and then calls the matching consumed callback.
 */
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
    otherEntries: Map<String, ByteArray> = emptyMap(),
    onApplyEntries: ((Map<String, ByteArray>, String, String) -> Unit)? = null,
    onGoToAccount: ((DesktopAccount, Long) -> Unit)? = null,
    onGoToReference: ((RefsSection, Long) -> Unit)? = null,
) {
  // The starting section is initialSection when given, else the name stored in DesktopUiPrefs,
  // else PAYEES. valueOf throws for a name that matches no entry, and runCatching turns that into
  // null. For example, a stored "FOO" ends on PAYEES instead of failing.
  var section by remember { mutableStateOf(initialSection ?: DesktopUiPrefs.refsSection()?.let { runCatching { RefsSection.valueOf(it) }.getOrNull() } ?: RefsSection.PAYEES) }
  // Entity id that should be visually marked on the current pane.
  var highlightId by remember { mutableStateOf<Long?>(null) }
  // The one query string shared by the panes that take one; it is cleared whenever the search
  // strip closes.
  var query by remember { mutableStateOf("") }
  // true shows the budgets list (BudgetsDirectoryPane), false the budget entries (BudgetsPane); it
  // only matters while section is BUDGETS.
  var budgetsListMode by remember { mutableStateOf(true) }
  // Attached to the search field, which exists only while the strip is open. That is why
  // requestFocus calls on it are wrapped in runCatching: a FocusRequester that is not attached to
  // any node throws.
  val searchFocus = remember { FocusRequester() }
  // Search is offered everywhere except the budget entries view and currencies. BudgetsPane and
  // CurrenciesPane are given no query, so a search box there would filter nothing.
  val showRefsSearch = (section != RefsSection.BUDGETS || budgetsListMode) && section != RefsSection.CURRENCIES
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
  // Writing 0 changes the key of the pane's LaunchedEffect, which reruns but does nothing because
  // of its addRequest > 0 check. The next click then goes from 0 to 1, a new key, so the dialog
  // opens again. Without the reset, a pane composed later, after a section switch, would see the
  // old nonzero value on its first run and open its create dialog unasked.
  val consumeAdd = { addRequest = 0 }

  // Applies an external section request. The consumed callback lets the caller clear it, so asking
  // for the same section later is a new value and fires this effect again.
  LaunchedEffect(initialSection) {
    if (initialSection != null) {
      section = initialSection
      onInitialSectionConsumed()
    }
  }

  // Runs once at first composition and again on each section change. It stores the section for the
  // next launch and closes the search, so a query typed in one pane never filters the next one.
  LaunchedEffect(section) {
    DesktopUiPrefs.setRefsSection(section.name)
    closeSearch()
  }

  // Switching between the budgets list and the entries closes the search. The entries view has no
  // search box, and this way returning to the list does not bring back a stale filter.
  LaunchedEffect(budgetsListMode) {
    if (section == RefsSection.BUDGETS) closeSearch()
  }

  // When the inline search strip opens (by icon or Ctrl+F) move focus into it so the field is live.
  LaunchedEffect(searchOpen) {
    if (searchOpen) runCatching { searchFocus.requestFocus() }
  }

  // Handle cross-tab "show in reference" navigation.
  // Switch to the requested section, highlight the entity, auto-clear highlight after 3 s.
  LaunchedEffect(highlight) {
    // A null highlight means nothing to do. The search is closed first so the query cannot filter
    // out the entity about to be marked. Then the section switches and the request is consumed.
    val h = highlight ?: return@LaunchedEffect
    closeSearch()
    section = h.section
    highlightId = h.entityId
    onHighlightConsumed()
    // LaunchedEffect cancels this coroutine when highlight changes, so a newer request stops the
    // old timer. After three seconds the mark is cleared only if it still holds this entity's id.
    delay(3_000)
    if (highlightId == h.entityId) highlightId = null
  }

  // Filter for the entity-transactions dialog, set by the panes' "show transactions" actions.
  val entityTxsState = remember { mutableStateOf<EntityTxFilter?>(null) }
  // Delegated view of entityTxsState. The state object itself goes to showBudgetTxs,
  // showCategoryTxs and showPayeeTxs so those plain functions can set the filter.
  var entityTxs by entityTxsState

  // onPreviewKeyEvent sees keys before its children do, so these shortcuts work even while a text
  // field has focus.
  // The tab takes the keyboard focus when shown, so its shortcuts work before anything inside it
  // was clicked.
  val tabFocus = remember { FocusRequester() }
  // Runs once; runCatching covers a focus target that is not attached yet.
  LaunchedEffect(Unit) { runCatching { tabFocus.requestFocus() } }
  Column(
    modifier = Modifier
      .fillMaxSize()
      .focusRequester(tabFocus)
      .focusable()
      .onPreviewKeyEvent { e ->
        if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        // Only key-down events are handled. Returning true consumes the key so the focused child
        // never sees it, and false lets it through. Ctrl+F opens and focuses the search only where
        // search is offered. Ctrl+N bumps addRequest just like the Add button, in every section.
        when {
            e.isCtrlPressed && e.key == Key.F && showRefsSearch -> {
              searchOpen = true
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
    // Header row: while search is open and offered, the search strip takes the title's place. The
    // Add button stays at the end in both layouts.
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Both flags are checked because searchOpen can still be true for one composition after
      // switching to a section without search, until the section effect closes it.
      if (searchOpen && showRefsSearch) {
        IconButton(onClick = { closeSearch() }) { Icon(Icons.Default.Close, contentDescription = null) }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier =
                Modifier.weight(1f).focusRequester(searchFocus).onPreviewKeyEvent { e ->
                  if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) {
                    // Escape works in two steps: with text present it only clears the query, and a
                    // second Escape on the empty field closes the strip. The key is consumed in
                    // both cases, so the text field itself never receives it.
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
                  // With an empty query there is no Clear button.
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
        // The search icon appears only in sections where search is offered.
        if (showRefsSearch) {
          HoverTipIconButton(
              tip = DesktopStrings.search(),
              onClick = { searchOpen = true },
              size = 40.dp,
              icon = { Icon(Icons.Default.Search, contentDescription = null) },
          )
        }
      }
      // Each click raises addRequest by one. The active pane is given the counter and consumeAdd,
      // and resets it after opening its dialog.
      GlassAddButton(onClick = { addRequest += 1 })
    }
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // One button per RefsSection entry, in declaration order. The filled Button marks the
      // current section, and each outlined one switches to its own.
      RefsSection.entries.forEach { s ->
        if (section == s) {
          Button(onClick = { section = s }) { Text(s.label(), textAlign = TextAlign.Center) }
        } else {
          OutlinedButton(onClick = { section = s }) {
            Text(s.label(), textAlign = TextAlign.Center)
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
              // The button for the mode already shown has an empty onClick; it only marks the
              // current mode.
              Button(onClick = {}) { Text(DesktopStrings.budgetsList()) }
              OutlinedButton(onClick = { budgetsListMode = false }) { Text(DesktopStrings.budgetsEntries()) }
            } else {
              OutlinedButton(onClick = { budgetsListMode = true }) { Text(DesktopStrings.budgetsList()) }
              Button(onClick = {}) { Text(DesktopStrings.budgetsEntries()) }
            }
          }
          if (budgetsListMode) {
            // Only the list mode receives the query. showCreateButton is false for both budget
            // panes, which get addRequest instead, so creation starts from the header's Add button
            // or Ctrl+N.
            BudgetsDirectoryPane(
                snapshot = snapshot,
                backupJson = backupJson,
                onApplyJson = onApplyJson,
                query = query,
                addRequest = addRequest,
                onAddConsumed = consumeAdd,
                showCreateButton = false,
            )
          } else {
            // BudgetsPane reports a row and a period. showBudgetTxs turns them into the filter of
            // the shared transactions dialog.
            BudgetsPane(
                snapshot = snapshot,
                backupJson = backupJson,
                onApplyJson = onApplyJson,
                onShowBudgetTxs = { row, from, to -> showBudgetTxs(snapshot, entityTxsState, row, from, to) },
                addRequest = addRequest,
                onAddConsumed = consumeAdd,
                showCreateButton = false,
            )
          }
        }
      }
      // Categories, projects and classifications get the full list plus the query and filter
      // inside their pane; payees, below, are filtered here.
      RefsSection.CATEGORIES ->
          CategoriesPane(
              addRequest = addRequest,
              onAddConsumed = consumeAdd,
              all = snapshot.categories,
              query = query,
              backupJson = backupJson,
              onApplyJson = onApplyJson,
              onApplyDelete = onApplyDelete,
              highlightId = highlightId,
              onShowTxs = { id, name -> showCategoryTxs(entityTxsState, id, name) },
          )
      RefsSection.PAYEES -> {
        // Ids of payees referenced by at least one transaction, by id or by name.
        val activePayeeIds =
            remember(snapshot.transactions, snapshot.payees) {
              // Payee names are matched in lower case and blank names are skipped. For example, a
              // transaction with no payeeId but payeeName "Shop" makes a payee named "shop"
              // active. The set is remembered on transactions and payees only, so typing a query
              // does not recompute it.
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
        // Keeps the payees whose name matches the query through ReferenceSearch, then sorts the
        // matches by name for display.
        val filteredPayees =
            DisplaySort.sortedByName(
                ReferenceSearch.filter(snapshot.payees, query) { it.name },
            ) { it.name }
            // The virtual "no payee" row is offered when the query matches its name.
        val showNoPayee =
            ReferenceSearch.matchesAny(listOf("без контрагента", DesktopStrings.noPayee()), query)
        // PayeesPane gets the filtered list plus the activity set; isSearching only picks its
        // empty-state text.
        PayeesPane(
            addRequest = addRequest,
            onAddConsumed = consumeAdd,
            items = filteredPayees,
            activeIds = activePayeeIds,
            backupJson = backupJson,
            onApplyJson = onApplyJson,
            onApplyDelete = onApplyDelete,
            highlightId = highlightId,
            showNoPayeeRow = showNoPayee,
            isSearching = query.isNotBlank(),
            onShowTxs = { id, name -> showPayeeTxs(entityTxsState, id, name) },
            onShowNoPayee = {
              entityTxs =
                  EntityTxFilter(DesktopStrings.noPayee()) { it.payeeId == null }
            },
        )
      }
      // Project and classification filters are built inline. Category and payee filters go through
      // showCategoryTxs and showPayeeTxs, which also prefix the title with the entity kind.
      RefsSection.PROJECTS ->
          ProjectsPane(
              addRequest = addRequest,
              onAddConsumed = consumeAdd,
              all = snapshot.projects,
              query = query,
              backupJson = backupJson,
              onApplyJson = onApplyJson,
              onApplyDelete = onApplyDelete,
              highlightId = highlightId,
              onShowTxs = { id, name -> entityTxs = EntityTxFilter(name) { it.projectId == id } },
          )
      // Currencies receive no query, which matches showRefsSearch hiding the search in this
      // section.
      RefsSection.CURRENCIES ->
          CurrenciesPane(snapshot, backupJson, onApplyJson, addRequest = addRequest, onAddConsumed = consumeAdd)
      RefsSection.CLASSIFICATIONS ->
          ClassificationsPane(
              addRequest = addRequest,
              onAddConsumed = consumeAdd,
              all = snapshot.classifications,
              query = query,
              backupJson = backupJson,
              onApplyJson = onApplyJson,
              onApplyDelete = onApplyDelete,
              highlightId = highlightId,
              onShowTxs = { id, name -> entityTxs = EntityTxFilter(name) { it.classificationId == id } },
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
        otherEntries = otherEntries,
        onApplyEntries = onApplyEntries,
        onGoToAccount = onGoToAccount,
        // Going to a reference stays on this tab, so the transactions dialog closes first.
        onGoToReference = onGoToReference?.let { go -> { s: RefsSection, id: Long -> entityTxs = null; go(s, id) } },
    )
  }
}

/**
 * Category tree with its context menu, delete confirmation and create/edit dialog. An add request
 * opens the dialog empty, and the menu's Edit item opens it on a category. Saving or deleting
 * calls RefsMutator on backupJson and passes the returned JSON up. The dialog shows while creating
 * is true or editor is set, and each path that sets one of them clears the other.
 */
@Composable
private fun CategoriesPane(
    addRequest: Int = 0,
    onAddConsumed: () -> Unit = {},
    all: List<DesktopCategory>,
    query: String,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    onApplyDelete: (String, String) -> Unit = onApplyJson,
    highlightId: Long? = null,
    onShowTxs: (Long, String) -> Unit
) {
    // creating and editor together pick the dialog mode. creating true with editor null adds a
    // category, creating false with editor set edits that category, and both unset hide the
    // dialog.
    var editor by remember { mutableStateOf<DesktopCategory?>(null) }
    var creating by remember { mutableStateOf(false) }
    // Запрос «+ Категория» извне открывает пустой редактор и сразу гасится.
    LaunchedEffect(addRequest) {
        // Only a positive count opens the editor; the 0 written back by onAddConsumed reruns this
        // effect without opening anything.
        if (addRequest > 0) {
            creating = true
            editor = null
            onAddConsumed()
        }
    }
    // Category whose Edit/Delete menu is open; deleteFor below is the category waiting for delete
    // confirmation and is set only from that menu.
    var menuFor by remember { mutableStateOf<DesktopCategory?>(null) }
    var deleteFor by remember { mutableStateOf<DesktopCategory?>(null) }

    val unified = DesktopCategoryScope.unified
    // The tree is built from what DesktopCategoryScope.visibleAll returns for the current unified
    // flag, and is recomputed when the list or the flag changes. The editor dialog still gets the
    // full list.
    val scoped = remember(all, unified) { DesktopCategoryScope.visibleAll(all, unified) }
    // Совпадения поиска показываются вместе с их предками.
    val visible = remember(scoped, query) {
        filterWithAncestors(scoped, query, { it.id }, { it.parentId }, { it.name })
    }
    val byId = remember(all) { all.associateBy { it.id } }
    // Ветки, ведущие к подсвеченной категории, раскрыты заранее.
    val expandIds = remember(scoped, highlightId) {
        // Ids whose branches start open so the highlighted category is reachable; recomputed when
        // the highlight changes.
        ancestorIds(highlightId, scoped, { it.id }, { it.parentId })
    }

    // Свой state списка — для скроллбара.
    val listState = rememberLazyListState()

    GlassCard(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(end = 12.dp),
                    state = listState,
                ) {
                    // The whole tree is one lazy item, so the LazyColumn and its scrollbar move it
                    // as a single block.
                    item {
                        categoryListItem(
                            visible = visible,
                            highlightId = highlightId, query = query, onShowTxs = onShowTxs,
                            byId = byId, expandIds = expandIds,
                            unified = unified, editor = editor, onMenu = { menuFor = it }
                        )
                    }
                }
                // The scrollbar sits in the 12dp the list leaves free with its end padding.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(listState),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 4.dp)
                )
            }
        }
    }

    menuFor?.let { c ->
        val items = listOf(
            GlassMenuItem(
                label = DesktopStrings.editVerb(),
                icon = Icons.Default.Edit,
                onClick = {
                    creating = false
                    editor = c
                    menuFor = null
                }
            ),
            GlassMenuItem(
                label = DesktopStrings.delete(), icon = Icons.Default.Delete,
                color = MaterialTheme.colorScheme.error,
                onClick = { menuFor = null; deleteFor = c }
            )
        )
        GlassMenuDialog(title = c.name, items = items, onDismiss = { menuFor = null })
    }

    deleteFor?.let { target ->
        val title = DesktopStrings.t("Удалить категорию?", "Delete category?")
        val body = DesktopStrings.t(
            "Категория «${target.name}» будет удалена. В существующих операциях сохранится её имя.",
            "Category «${target.name}» will be deleted. Existing transactions keep its name."
        )
        // If deleteCategory throws, nothing is applied, the error is reported and this dialog
        // stays open, because deleteFor is cleared only on success.
        RefDeleteConfirmDialog(
            title = title, message = body,
            onDismiss = { deleteFor = null },
            onConfirm = {
                runCatching { RefsMutator.deleteCategory(backupJson, target.id) }
                    .onSuccess { result ->
                        onApplyDelete(result, DesktopStrings.deletedToast())
                        // An editor still open on the deleted category is closed so it no longer
                        // shows a removed entry.
                        if (editor?.id == target.id) editor = null
                        deleteFor = null
                    }.onFailure { onApplyJson(backupJson, DesktopStrings.deleteErrorMessage(it.message)) }
            }
        )
    }

    // Редактор открывается по запросу создания или из меню «Изменить».
    if (creating || editor != null) {
        // A mirror action is offered only when editing an existing category; a new category's
        // dialog gets null. The lambda reads editor when it runs, and if mirrorCategory throws
        // nothing is applied.
        val onMirror: (() -> Unit)? = if (editor != null) {
            {
                runCatching { RefsMutator.mirrorCategory(backupJson, editor!!.id) }
                    .onSuccess {
                        onApplyJson(it, DesktopStrings.t("Парная категория создана", "Mirror category created"))
                    }
            }
        } else {
            null
        }
        CategoryEditorDialog(
            all = all,
            initial = editor, creating = creating,
            onDismiss = { creating = false; editor = null },
            onMirror = onMirror,
            onSave = { name, category, parentId, peerOperation ->
                val result = runCatching {
                  // creating decides between addCategory and editCategory. In edit mode the id
                  // comes from editor, which the menu's Edit action sets while clearing creating.
                  if (creating) {
                    RefsMutator.addCategory(
                        backupJson = backupJson, name = name, category = category,
                        parentCategoryId = parentId, peerOperation = peerOperation
                    )
                  } else {
                    RefsMutator.editCategory(
                        backupJson = backupJson, id = editor!!.id,
                        name = name, category = category,
                        parentCategoryId = parentId, peerOperation = peerOperation
                    )
                  }
                }
                // A taken name keeps the editor open and shows the alert.
                result.exceptionOrNull()?.let(RefNameTakenAlert::onError)
                result.onSuccess {
                // Only after success is the new JSON applied and the dialog closed; on failure
                // both flags stay as they are, so the dialog remains open.
                onApplyJson(it, DesktopStrings.updatedToast())
                creating = false
                editor = null
                }
            }
        )
    }
}

/**
 * Flat payee list with an "Active only" filter, a pinned "No payee" row, and the menu, delete and
 * editor dialogs. The items arrive already filtered by the query and sorted. This pane applies
 * only the activity filter, scrolls to a highlighted payee and turns menu actions into RefsMutator
 * calls.
 */
@Composable
private fun PayeesPane(
    addRequest: Int = 0, onAddConsumed: () -> Unit = {},
    items: List<DesktopPayee>,
    activeIds: Set<Long>,
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    onApplyDelete: (String, String) -> Unit = onApplyJson,
    highlightId: Long? = null,
    showNoPayeeRow: Boolean = true,
    isSearching: Boolean = false,
    onShowTxs: (Long, String) -> Unit,
    onShowNoPayee: () -> Unit = {},
) {
    // Kept as MutableState objects, not only as delegates, because PayeeEditorDialogContent
    // receives them and can read and change them.
    val editorState = remember { mutableStateOf<DesktopPayee?>(null) }
    var editor by editorState
    val creatingState = remember { mutableStateOf(false) }
    var creating by creatingState
    // Same add-request handshake as the other panes: a positive count opens an empty editor and is
    // reset at once.
    LaunchedEffect(addRequest) {
        if (addRequest > 0) {
            creating = true; editor = null; onAddConsumed()
        }
    }
    // Off by default. It is remembered inside this pane, so it starts off again after a section
    // switch removes the pane from composition.
    var onlyActive by remember { mutableStateOf(false) }
    // A row's secondary press stores the payee id; the menu shows while that payee exists.
    val menuId = remember { mutableStateOf<Long?>(null) }
    // The menu target is looked up in the current items on each composition. If the payee is
    // deleted or filtered out, the menu disappears while menuId keeps the id, and the menu returns
    // if the payee shows up again.
    val menuFor = menuId.value?.let { id -> items.firstOrNull { it.id == id } }
    var deleteFor by remember { mutableStateOf<DesktopPayee?>(null) }

    // Re-filter only when the source inputs (items / activeIds / onlyActive flag) change.
    val visible = remember(items, activeIds, onlyActive) {
        // Filters only when onlyActive is on; otherwise the incoming list is used as is.
        if (onlyActive) items.filter { it.id in activeIds } else items
    }
    val listState = rememberLazyListState()
    // Scroll the highlighted payee into view; the index accounts for the optional "No payee" row.
    LaunchedEffect(highlightId, visible) {
        // No highlight means no scrolling.
        val hid = highlightId ?: return@LaunchedEffect
        // A target hidden by the "Active only" filter turns the filter off; the effect then reruns
        // with the full list.
        if (onlyActive && (items.none { it.id == hid && it.id in activeIds }) &&
            items.any { it.id == hid }
        ) {
            // Returning here skips the scroll. Turning the filter off changes visible, which is a
            // key of this effect, so the effect reruns with the payee present and scrolls then.
            onlyActive = false
            return@LaunchedEffect
        }
        // The row flag goes along with the visible ids because the pinned row, when present, moves
        // every payee down by one list position.
        val idx = ScrollTargets.payeeListIndex(showNoPayeeRow, visible.map { it.id }, hid)
        listState.scrollIntoViewCentered(idx)
    }
    GlassCard(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 1dp spacer on the left lets SpaceBetween push the checkbox group to the right
                // edge.
                Spacer(Modifier.width(1.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = onlyActive, onCheckedChange = { onlyActive = it })
                    Text(
                        t("Только активные", "Active only"),
                        color = textMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Shows the visible count and, with the filter on, how many rows it hides. For
            // example, 40 items with 12 active reads "12 payees · hidden 28".
            Text(
                t("${visible.size} контрагентов", "${visible.size} payees") +
                        (if (onlyActive) t(" · скрыто ", " · hidden ") + (items.size - visible.size) else ""),
                color = textMuted,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth().weight(1f)) {
                LazyColumn(
                    Modifier.fillMaxSize().padding(end = 12.dp),
                    state = listState,
                ) {
                    // "No payee" pinned at top.
                    if (showNoPayeeRow) {
                        // A fixed key so the pinned row keeps its identity as payee rows come and
                        // go.
                        item(key = "no-payee") {
                            NoPayeeRow(onClick = onShowNoPayee)
                        }
                    }
                    // Rows are keyed by payee id, so a row keeps its state when the list is
                    // re-sorted or filtered; LazyColumn requires these keys to be unique.
                    itemsIndexed(visible, key = { _, p -> p.id }) { index, p ->
                        Column {
                            // menuId is passed so a row press can store its payee id and open the
                            // menu.
                            PayeesItemContent(visible, activeIds, highlightId, onShowTxs, menuId, index)
                            // No divider under the last row. The check compares ids, which the
                            // unique keys above keep distinct.
                            if (p.id != visible.last().id) {
                                Divider(
                                    Modifier.padding(horizontal = 18.dp),
                                    color = Color.White.copy(alpha = 0.07f)
                                )
                            }
                        }
                    }
                    // The empty-state text only mentions active items when a search is running
                    // with the filter on. Any other search reports nothing found; otherwise it
                    // invites adding a payee.
                    if (visible.isEmpty()) {
                        item {
                            Text(
                                if (isSearching && onlyActive) t(
                                    "Нет совпадений среди активных контрагентов.",
                                    "No matching payees among active items."
                                )
                                else if (isSearching) DesktopStrings.nothingFound()
                                else t(
                                    "Нет контрагентов. Добавьте через «+».",
                                    "No payees yet. Add via «+»."
                                ),
                                color = textMuted,
                                modifier = Modifier.padding(20.dp)
                            )
                        }
                    }
                }
                VerticalScrollbar(
                    rememberScrollbarAdapter(listState),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 4.dp),
                )
            }
        }
    }

    menuFor?.let { p ->
        val actions = listOf(
            GlassMenuItem(
                DesktopStrings.editVerb(),
                Icons.Default.Edit
            ) { menuId.value = null; creating = false; editor = p },
            GlassMenuItem(
                DesktopStrings.delete(),
                Icons.Default.Delete,
                MaterialTheme.colorScheme.error
            ) { menuId.value = null; deleteFor = p },
        )
        // Dismissing clears menuId, as the two actions do, which hides the menu.
        GlassMenuDialog(p.name, actions) { menuId.value = null }
    }

    // Delete confirmation: the mutation runs only on confirm.
    deleteFor?.let { p ->
        RefDeleteConfirmDialog(
            title = t("Удалить контрагента?", "Delete payee?"),
            message = t(
                "Контрагент «${p.name}» будет удалён. В существующих операциях сохранится его имя.",
                "Payee «${p.name}» will be deleted. Existing transactions keep its name."
            ),
            onDismiss = { deleteFor = null },
            onConfirm = {
                runCatching { RefsMutator.deletePayee(backupJson, p.id) }
                    .onSuccess { newJson ->
                        onApplyDelete(newJson, DesktopStrings.deletedToast())
                        // Drop an editor that still points at the deleted payee.
                        if (editor?.id == p.id) editor = null
                        // Close the dialog only after the mutation lands; a failure leaves it open.
                        deleteFor = null
                    }
            },
        )
    }

    // The editor block exists only while creating or editing, and its remembered state is dropped
    // once both are cleared.
    if (creating || editor != null) {
        // Read once here so the remember key and the initial text come from the same editor value.
        val existing = editor
        // Keyed on the edited payee, so switching targets rebuilds the field. An existing name
        // goes through selectedTextFieldValue, and a new payee starts with an empty field.
        val nameField = remember(existing) {
            val initial = existing?.name ?: ""
            mutableStateOf(
                if (initial.isEmpty()) TextFieldValue("") else selectedTextFieldValue(initial)
            )
        }
        // The focus request runs once when the editor block enters composition; runCatching covers
        // a field that is not attached yet.
        val focus = remember { FocusRequester() }
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
        // Dismissing clears both flags, which removes this whole block.
        Dialog(onDismissRequest = {
            creating = false; editor = null
        }) {
            // The name-taken alert is hosted inside the dialog window so it appears over it; the
            // host draws nothing while the alert is hidden.
            RefNameTakenAlertHost()
            GlassCard(Modifier.widthIn(360.dp, 480.dp)) {
                // Gets the current text plus both state objects, so the content can save and close
                // the editor from inside.
                PayeeEditorDialogContent(nameField, focus, nameField.value.text, backupJson, onApplyJson, creatingState, editorState)
            }
        }
    }
}

/**
 * Virtual row for transactions without a payee. The tab turns its click into a filter on a null
 * payeeId, and indication = null turns off the press ripple.
 */
@Composable
internal fun NoPayeeRow(onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    Row(
        Modifier.fillMaxWidth()
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            DesktopStrings.noPayee(),
            color = textMuted,
            style = MaterialTheme.typography.bodyLarge,
            fontStyle = androidx.compose.ui.text.font.FontStyle.Italic,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f)
        )
        Icon(
            Icons.AutoMirrored.Filled.Send,
            null,
            modifier = Modifier.size(14.dp),
            tint = textMuted
        )
    }
}

// Project list with its context menu, delete confirmation and create/edit dialog.
@Composable
private fun ProjectsPane(
    addRequest: Int = 0,
    onAddConsumed: () -> Unit = {},
    all: List<DesktopProject>,
    query: String,
    backupJson: String,
    onApplyJson: (json: String, newName: String) -> Unit,
    onApplyDelete: (json: String, removedName: String) -> Unit = onApplyJson,
    highlightId: Long? = null,
    onShowTxs: (id: Long, name: String) -> Unit,
) {
    // Project being edited (null = none).
    val editor = remember { mutableStateOf<DesktopProject?>(null) }
    // creating and editor (and menuFor, passed to the rows) stay as MutableState objects because
    // ProjectsPaneRows and ProjectsPaneContent read and write them directly.
    val creating = remember { mutableStateOf(false) }
    val menuFor = remember { mutableStateOf<DesktopProject?>(null) }
    val deleteFor = remember { mutableStateOf<DesktopProject?>(null) }
    // Open the new-project editor on each add request (0 means none) and consume it.
    LaunchedEffect(addRequest) {
        // A positive count opens an empty editor; the reset to 0 reruns the effect without opening
        // anything.
        if (addRequest > 0) {
            creating.value = true
            editor.value = null
            onAddConsumed()
        }
    }
    // Matches by name and keeps each match's ancestors, so a found child still shows its path up
    // to a root. It is recomputed only when the list or the query changes.
    val visible = remember(all, query) {
        filterWithAncestors(all, query, DesktopProject::id, DesktopProject::parentProjectId, DesktopProject::name)
    }
    // Ancestors of the highlighted project, so its branch opens expanded.
    val byId = remember(all) { all.associateBy { it.id } }
    val expandIds = remember(all, highlightId) { ancestorIds(highlightId, all, DesktopProject::id, DesktopProject::parentProjectId) }

    val listState = rememberLazyListState()
    GlassCard(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                LazyColumn(modifier = Modifier.fillMaxSize().padding(end = 12.dp), state = listState) {
                    item {
                        // The whole tree is a single lazy item, as in the category pane.
                        ProjectsPaneRows(visible, highlightId, query, onShowTxs, byId, expandIds, editor, menuFor)
                    }
                }
                val adapter = rememberScrollbarAdapter(listState)
                VerticalScrollbar(
                    adapter = adapter,
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 4.dp),
                )
            }
        }
    }

    // `...` action modal: Edit/Delete for the project it was opened on. Delete asks for confirmation below.
    menuFor.value?.let { p ->
        GlassMenuDialog(
            title = p.name,
            items = listOf(
                GlassMenuItem(DesktopStrings.editVerb(), Icons.Default.Edit) {
                    // Switching to edit mode clears creating, so the next save targets this
                    // project's id.
                    creating.value = false
                    editor.value = p
                    menuFor.value = null
                },
                GlassMenuItem(DesktopStrings.delete(), Icons.Default.Delete, MaterialTheme.colorScheme.error) {
                    // The menu closes as the confirmation opens, so the two are never shown
                    // together.
                    deleteFor.value = p
                    menuFor.value = null
                },
            ),
            onDismiss = { menuFor.value = null },
        )
    }

    // Delete confirmation; existing transactions keep the project's name.
    deleteFor.value?.let { p ->
        RefDeleteConfirmDialog(
            DesktopStrings.t("Удалить проект?", "Delete project?"),
            DesktopStrings.t(
                "Проект «${p.name}» будет удалён. В существующих операциях сохранится его имя.",
                "Project «${p.name}» will be deleted. Existing transactions keep its name.",
            ),
            onDismiss = { deleteFor.value = null },
            onConfirm = {
                runCatching { RefsMutator.deleteProject(backupJson, p.id) }
                    .onSuccess { json ->
                        onApplyDelete(json, DesktopStrings.deletedToast())
                        // Also drops an editor left open on the deleted project. A failed
                        // deleteProject leaves the confirmation open, because deleteFor is cleared
                        // only here.
                        if (editor.value?.id == p.id) editor.value = null
                        deleteFor.value = null
                    }
            },
        )
    }

    // One editor for both create and edit; it stays in composition until a save succeeds or the
    // dialog is dismissed.
    if (creating.value || editor.value != null) {
        val editing = editor.value
        // Preselect the existing name so typing replaces it; a new project starts empty.
        val nameField =
            remember(editing) {
                val t0 = editing?.name ?: ""
                mutableStateOf(if (t0.isEmpty()) TextFieldValue("") else selectedTextFieldValue(t0))
            }
        // Read on every recomposition, so the save lambda built below captures the current text.
        val name = nameField.value.text
        // Starts from the edited project's parent, or null (root) for a new project, and is
        // rebuilt when the edited project changes.
        val parentId = remember(editing) { mutableStateOf(editing?.parentProjectId) }
        // Remembered inside this block, so it resets to false each time the editor closes and
        // opens again.
        val showParent = remember { mutableStateOf(false) }
        val parents =
            remember(all, editing?.id) {
                // Candidate parents come from parentCandidates with the edited id, which is null
                // for a new project. They are recomputed when the list or that id changes.
                parentCandidates(all, editing?.id, DesktopProject::id, DesktopProject::parentProjectId, DesktopProject::name)
            }
        // Focus the name field once the dialog opens.
        val nameFocus = remember { FocusRequester() }
        LaunchedEffect(Unit) { runCatching { nameFocus.requestFocus() } }
        Dialog(onDismissRequest = { creating.value = false; editor.value = null }) {
            RefNameTakenAlertHost()
            GlassCard(modifier = Modifier.widthIn(min = 380.dp, max = 520.dp)) {
                ProjectsPaneContent(name, all, creating, editor, showParent, nameField, nameFocus, parentId) {
                    // Creating passes a null id and editing passes the edited project's id. The
                    // name is trimmed first, and a failure goes to RefNameTakenAlert while the
                    // editor stays open.
                    runCatching { RefsMutator.upsertProject(backupJson, if (creating.value) null else editor.value?.id, name.trim(), parentId.value) }
                        .onFailure(RefNameTakenAlert::onError)
                        .onSuccess {
                            // Success applies the new JSON and closes the editor by clearing both
                            // flags.
                            onApplyJson(it, DesktopStrings.t("Проект сохранён", "Project saved"))
                            creating.value = false
                            editor.value = null
                        }
                }
            }
        }
        // The parent picker opens on top of the editor while showParent is true. Picking or
        // clearing only changes parentId, which is stored with the next save.
        if (showParent.value) {
            GlassTreePickerDialog(
                title = DesktopStrings.t("Родительский проект", "Parent project"),
                items = parents.map { TreePickerItem(it.id, it.name, it.parentProjectId) },
                onDismiss = { showParent.value = false },
                onSelect = { item -> parentId.value = item.id },
                allowClear = true,
                clearLabel = DesktopStrings.rootMasc(),
                onClear = { parentId.value = null },
                selectedId = parentId.value,
            )
        }
    }
}

/**
 * Classification tree with the same menu, delete and editor flow as projects. The editor body is
 * ClassificationsPaneContent, which gets the state objects, and the picker title uses the label
 * from DesktopUiPrefs.
 */
@Composable
private fun ClassificationsPane(
    addRequest: Int = 0,
    onAddConsumed: () -> Unit = {},
    all: List<DesktopClassification>,
    query: String,
    backupJson: String,
    onApplyJson: (String, String) -> Unit, // (newJson, toast)
    onApplyDelete: (String, String) -> Unit = onApplyJson,
    highlightId: Long? = null,
    onShowTxs: (Long, String) -> Unit,
) {
    // State objects handed to ClassificationsPaneContent; the delegates serve the code in this
    // function.
    val editorState = remember { mutableStateOf<DesktopClassification?>(null) }
    var editor by editorState

    val creatingState = remember { mutableStateOf(false) }
    var creating by creatingState

    LaunchedEffect(addRequest) {
        if (addRequest > 0) {
            creating = true
            editor = null
            onAddConsumed()
        }
    }

    var menuFor by remember { mutableStateOf<DesktopClassification?>(null) }

    var deleteFor by remember { mutableStateOf<DesktopClassification?>(null) }

    // Same ancestor-keeping name filter as for projects.
    val visible =
        remember(all, query) {
            filterWithAncestors(all, query, { it.id }, { it.parentId }, { it.name })
        }

    val byId =
        remember(all) { all.associateBy { it.id } }

    val expandIds =
        remember(all, highlightId) {
            ancestorIds(highlightId, all, { it.id }, { it.parentId })
        }

    val listState =
        rememberLazyListState()

    GlassCard(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxWidth().weight(1f)) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(end = 12.dp),
                    state = listState,
                ) {
                    item {
                        // The menu callback given to the tree is onLongPress, which sets menuFor;
                        // a plain click shows the classification's transactions.
                        ClassificationTree(
                            items = visible,
                            byId = byId,
                            expandIds = expandIds,
                            query = query,
                            highlightId = highlightId,
                            onEdit = { editor = it },
                            onLongPress = { menuFor = it },
                            onShowTxs = onShowTxs,
                        )
                        // Drawn in the same lazy item, below the empty tree. A blank query invites
                        // adding a classification, and any other query reports nothing found.
                        if (visible.isEmpty()) {
                            Text(
                                if (query.isBlank()) {
                                    DesktopStrings.t(
                                        "Нет классификаций. Добавьте первую через +.",
                                        "No classifications. Add the first with +.",
                                    )
                                } else {
                                    DesktopStrings.nothingFound()
                                },
                                Modifier.padding(24.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                VerticalScrollbar(
                    rememberScrollbarAdapter(listState),
                    Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .padding(vertical = 4.dp),
                )
            }
        }
    }
    // Action menu for a classification: edit or delete.
    menuFor?.let { c ->
        GlassMenuDialog(
            title = c.name,
            items =
                listOf(
                    GlassMenuItem(
                        DesktopStrings.editVerb(),
                        Icons.Default.Edit,
                    ) {
                        creating = false
                        editor = c
                        menuFor = null
                    },
                    GlassMenuItem(
                        DesktopStrings.delete(),
                        Icons.Default.Delete,
                        MaterialTheme.colorScheme.error,
                    ) {
                        deleteFor = c
                        menuFor = null
                    },
                ),
            onDismiss = { menuFor = null },
        )
    }
    deleteFor?.let { c ->
        RefDeleteConfirmDialog(
            title =
                DesktopStrings.t(
                    "Удалить классификацию?",
                    "Delete classification?",
                ),
            message =
                DesktopStrings.t(
                    "Классификация «${c.name}» будет удалена. В существующих операциях сохранится её имя.",
                    "Classification «${c.name}» will be deleted." +
                        " Existing transactions keep its name.",
                ),
            onDismiss = { deleteFor = null },
            onConfirm = {
                runCatching { RefsMutator.deleteClassification(backupJson, c.id) }
                    .onSuccess {
                        // Same delete order as the other panes: apply, drop a matching editor,
                        // then close. A failure keeps the confirmation open.
                        onApplyDelete(it, DesktopStrings.deletedToast())
                        if (editor?.id == c.id) editor = null
                        deleteFor = null
                    }
            },
        )
    }

    if (creating || editor != null) {
        // Keyed on the editor value, so opening a different classification rebuilds the field with
        // its name.
        val nameFieldState =
            remember(editor) {
                val text = editor?.name.orEmpty()
                mutableStateOf(
                    if (text.isEmpty()) TextFieldValue("") else selectedTextFieldValue(text),
                )
            }

        var nameField by nameFieldState
        val name = nameField.text
        // The parent starts from the edited classification's parent, or null for a new one.
        val parentIdState = remember(editor) { mutableStateOf(editor?.parentId) }
        var parentId by parentIdState

        // Reset each time the editor block enters composition again.
        val showParentState = remember { mutableStateOf(false) }
        var showParent by showParentState

        val parents =
            remember(all, editor?.id) {
                parentCandidates(
                    all,
                    editor?.id,
                    { it.id },
                    { it.parentId },
                    { it.name },
                )
            }

        // Label read from prefs on each composition and used in the picker title; a label "Region"
        // gives "Parent Region".
        val classLabel = DesktopUiPrefs.classificationLabel()
        val nameFocus = remember { FocusRequester() }
        LaunchedEffect(Unit) { runCatching { nameFocus.requestFocus() } }

        Dialog(
            onDismissRequest = {
                creating = false
                editor = null
            },
        ) {
            RefNameTakenAlertHost()
            GlassCard(Modifier.widthIn(min = 380.dp, max = 520.dp)) {
                // Receives state objects instead of values so it can change the name, the parent
                // and the picker flag, and close the editor.
                ClassificationsPaneContent(
                    classLabel, nameFieldState, nameFocus, name, backupJson, parentIdState, onApplyJson,
                    all, creatingState, editorState, showParentState,
                )
            }
        }

        if (showParent) {
            GlassTreePickerDialog(
                title =
                    DesktopStrings.t(
                        "Родительская $classLabel",
                        "Parent $classLabel",
                    ),
                items =
                    parents.map {
                        // Items carry parent ids so the picker can show the candidates as a tree.
                        TreePickerItem(
                            it.id,
                            it.name,
                            it.parentId,
                        )
                    },
                selectedId = parentId,
                allowClear = true,
                clearLabel = DesktopStrings.rootFem(),
                onSelect = { parentId = it.id },
                onClear = { parentId = null },
                onDismiss = { showParent = false },
            )
        }
    }
}

/**
 * Delete confirmation used by the category, payee, project and classification panes. onConfirm
 * runs the deletion, and the caller decides when to close by clearing its own state.
 */
@Composable
internal fun RefDeleteConfirmDialog(title: String, message: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
  Dialog(onDismissRequest = onDismiss) {
    // Alert host inside this dialog window.
    RefNameTakenAlertHost()
    GlassCard(modifier = Modifier.widthIn(min = 340.dp, max = 460.dp)) {
      refDeleteConfirmContent(title, message, onDismiss, onConfirm)
    }
  }
}

// Shows the "name taken" alert while RefNameTakenAlert is visible.
@Composable
fun RefNameTakenAlertHost() {
  // Reads the shared RefNameTakenAlert.visible flag. The editor and confirmation dialogs in this
  // file each call this host, so the alert shows inside the dialog window that is open.
  if (!RefNameTakenAlert.visible) return
  // Both the dismiss request and the button clear the flag, which removes the alert on the next
  // composition.
  AlertDialog(
    onDismissRequest = remember { { RefNameTakenAlert.visible = false } },
    confirmButton = {
      TextButton(onClick = { RefNameTakenAlert.visible = false }) { Text(DesktopStrings.understand()) }
    },
    text = { Text(DesktopStrings.nameTakenMessage()) },
  )
}

// Closes the search bar and clears the query.
private fun closeSearch(searchOpen: MutableState<Boolean>, query: MutableState<String>) {
  // Same reset as the closeSearch inside ReferencesTab, written for state objects.
  searchOpen.value = false
  query.value = ""
}

// Filters the journal down to the entries that count toward the budget row in the given period.
internal fun showBudgetTxs(
  snapshot: LedgerSnapshot,
  entityTxs: MutableState<EntityTxFilter?>,
  row: DesktopBudgetRow,
  start: Long,
  end: Long,
) {
  // The budget is found by the row's id. When none matches, the note is empty and the predicate
  // matches no transaction.
  val budget = snapshot.budgets.firstOrNull { it.id == row.budgetId }
  // The note is whatever baseTotalNote returns for the matching transactions, prefixed with " · ",
  // or empty when it returns null. The title then reads "Budget · <row name> · <note>".
  val totalNote = budget?.let { b ->
    DesktopBudgetMatch.baseTotalNote(
      snapshot,
      snapshot.transactions.filter { tx -> DesktopBudgetMatch.matchesJournal(tx, b, snapshot, start, end, row.isIncome) },
    )?.let { " · $it" }
  } ?: ""
  // The predicate repeats matchesJournal with the same budget, period and isIncome side as the
  // note, so the title total and the listed rows come from the same test.
  entityTxs.value = EntityTxFilter("${DesktopStrings.t("Бюджет", "Budget")} · ${row.name}$totalNote") { tx ->
    budget != null && DesktopBudgetMatch.matchesJournal(tx, budget, snapshot, start, end, row.isIncome)
  }
}

// Filters the journal down to the entries of one category.
private fun showCategoryTxs(entityTxs: MutableState<EntityTxFilter?>, id: Long, name: String) {
  // The title is the category label and the name; matching uses categoryId only.
  entityTxs.value = EntityTxFilter("${DesktopStrings.category()} · $name") { it.categoryId == id }
}

// Filters the journal down to the entries of one payee.
private fun showPayeeTxs(entityTxs: MutableState<EntityTxFilter?>, id: Long, name: String) {
  // Matching uses payeeId only, so transactions that carry just the payee's name are not listed,
  // unlike in the activity check in ReferencesTab.
  entityTxs.value = EntityTxFilter("${DesktopStrings.payee()} · $name") { it.payeeId == id }
}

/** State accessors for the classifications pane's `creating`/`menuFor`/`deleteFor`. */
private fun readCreating(creating: MutableState<Boolean>): Boolean = creating.value
private fun writeCreating(creating: MutableState<Boolean>, value: Boolean) { creating.value = value }
private fun readMenuFor(menuFor: MutableState<DesktopClassification?>): DesktopClassification? =
    menuFor.value
private fun writeMenuFor(menuFor: MutableState<DesktopClassification?>, classification: DesktopClassification?) {
    menuFor.value = classification
}
private fun readDeleteFor(deleteFor: MutableState<DesktopClassification?>): DesktopClassification? =
    deleteFor.value
private fun writeDeleteFor(deleteFor: MutableState<DesktopClassification?>, classification: DesktopClassification?) {
    deleteFor.value = classification
}

/** Key selectors for [DesktopClassification] items: id, parent id and name. */
private fun classificationId(it: DesktopClassification): Long = it.id
private fun classificationParentId(it: DesktopClassification): Long? = it.parentId
private fun classificationName(it: DesktopClassification): String = it.name

/**
 * Leaves create mode, puts c in the editor and closes the menu, the same three writes as the Edit
 * menu action.
 */
private fun dismissCreating(
    c: DesktopClassification,
    creating: MutableState<Boolean>,
    editor: MutableState<DesktopClassification?>,
    menuFor: MutableState<DesktopClassification?>,
) {
    writeCreating(creating, false); writeClassificationEditor(editor, c); writeMenuFor(menuFor, null)
}

/**
 * Marks c for delete confirmation and closes the menu, as the Delete menu action does.
 */
private fun dismissDelete(
    c: DesktopClassification,
    deleteFor: MutableState<DesktopClassification?>,
    menuFor: MutableState<DesktopClassification?>,
) {
    writeDeleteFor(deleteFor, c); writeMenuFor(menuFor, null)
}

/** The editor dialog's state (name field / parent / parent picker visibility). */
private fun readNameField(nameField: MutableState<TextFieldValue>): TextFieldValue = nameField.value
private fun writeNameField(nameField: MutableState<TextFieldValue>, value: TextFieldValue) { nameField.value = value }
private fun readParentId(parentId: MutableState<Long?>): Long? = parentId.value
private fun writeParentId(parentId: MutableState<Long?>, value: Long?) { parentId.value = value }
private fun readShowParent(showParent: MutableState<Boolean>): Boolean = showParent.value
private fun writeShowParent(showParent: MutableState<Boolean>, value: Boolean) { showParent.value = value }

/** Creates or updates a classification and applies the resulting backup JSON. */
internal fun classificationsPaneTrySaveClass(
    name: String,
    backupJson: String,
    creating: MutableState<Boolean>,
    editor: MutableState<DesktopClassification?>,
    parentId: MutableState<Long?>,
    onApplyJson: (String, String) -> Unit,
) {
    // A blank name returns at once: nothing is saved and the editor stays open.
    if (name.isBlank()) return
    val result = runCatching {
        // In create mode the id is null, which means a new classification. Otherwise it is the
        // editor's id, which is also null when no editor is set.
        val id = if (readCreating(creating)) null else readClassificationEditor(editor)?.id
        RefsMutator.upsertClassification(backupJson, id, name, readParentId(parentId))
    }
    // Any exception goes to RefNameTakenAlert.onError; only a success applies the JSON and closes
    // the editor.
    result.exceptionOrNull()?.let(RefNameTakenAlert::onError)
    if (result.isSuccess) {
        onApplyJson(result.getOrThrow(), DesktopStrings.t("Классификация сохранена", "Classification saved"))
        writeCreating(creating, false)
        writeClassificationEditor(editor, null)
    }
}

/** Parent picker selection: keeps the picked item's id as the parent. */
private fun pickParent(parentId: MutableState<Long?>, it: TreePickerItem) { writeParentId(parentId, it.id) }


/** Save of the payee editor: a taken name raises the alert and keeps the editor open. */
internal fun trySavePayee(
    name: String,
    backupJson: String,
    creating: MutableState<Boolean>,
    editor: MutableState<DesktopPayee?>,
    onApplyJson: (String, String) -> Unit,
) {
    // Same blank-name guard as for classifications; here the name is trimmed before upsertPayee.
    if (name.isBlank()) return
    // Creating sends a null id; editing sends the editor's id.
    runCatching { RefsMutator.upsertPayee(backupJson, if (creating.value) null else editor.value?.id, name.trim()) }
        .onFailure(RefNameTakenAlert::onError)
        .onSuccess {
            // Success applies the JSON and closes the editor; a failure leaves both states
            // untouched.
            onApplyJson(it, DesktopStrings.t("Контрагент сохранён", "Payee saved"))
            creating.value = false
            editor.value = null
        }
}

private fun readClassificationEditor(editor: MutableState<DesktopClassification?>): DesktopClassification? = editor.value
private fun writeClassificationEditor(editor: MutableState<DesktopClassification?>, value: DesktopClassification?) { editor.value = value }

// Title, message and Cancel / Delete of the delete confirmation.
@Composable
private fun refDeleteConfirmContent(title: String, message: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        Text(message, color = textMuted, style = MaterialTheme.typography.bodyMedium)
        // The footer gets onDismiss for cancelling; only the delete button runs onConfirm.
        GlassDialogFooter(onDismiss = onDismiss) { RefDeleteConfirmButton(onConfirm) }
    }
}

// Indented tree of one reference list: expander per node, branches in expandIds (ancestors of the
// highlighted entry) start open, everything is open while searching; click shows the entry's
// transactions, long or secondary press opens its menu.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun <T> RefTreeRows(
    visible: List<T>,
    idOf: (T) -> Long,
    parentOf: (T) -> Long?,
    nameOf: (T) -> String,
    highlightId: Long?,
    query: String,
    expandIds: Set<Long>,
    onShowTxs: (Long, String) -> Unit,
    onMenu: (T) -> Unit,
    subtitleOf: (T) -> String = { "" },
) {
    // Ids of the visible items, used to decide which parent links still point inside the list.
    val ids = remember(visible) { visible.map(idOf).toSet() }
    // Children are grouped under their parent's id, but a parent that is not visible maps to null,
    // so its children show as roots. For example, A(1, no parent), B(2, parent 1) and C(3, parent
    // 9), with 9 filtered out, give roots [A, C] and B under A. Each group is sorted by name.
    val byParent = remember(visible) {
        visible.groupBy { item -> parentOf(item)?.takeIf { it in ids } }.mapValues { (_, v) -> DisplaySort.sortedByName(v, nameOf) }
    }
    // Per-id expansion chosen by the user; an id not present here falls back to expandIds. It is
    // remembered without keys, so the choices survive new lists but not the pane leaving
    // composition.
    val toggled = remember { mutableStateMapOf<Long, Boolean>() }
    Column {
        // Local recursive composable: draws the children of parent at the given depth, then
        // recurses into each open branch.
        @Composable
        fun rows(parent: Long?, depth: Int) {
            for (item in byParent[parent].orEmpty()) {
                val id = idOf(item)
                val hasChildren = byParent[id].orEmpty().isNotEmpty()
                // A non-blank query opens every branch regardless of toggles. Otherwise a user
                // toggle wins, then membership in expandIds. For example, id 5 in expandIds with
                // toggled[5] = false stays closed.
                val open = query.isNotBlank() || (toggled[id] ?: (id in expandIds))
                val lit = highlightId == id
                // Indentation grows by 20dp per level: depth 0 starts at 12dp and depth 2 at 52dp.
                Row(
                    Modifier.fillMaxWidth()
                        .background(if (lit) accentGreen.copy(alpha = 0.18f) else Color.Transparent)
                        .combinedClickable(onClick = { onShowTxs(id, nameOf(item)) }, onLongClick = { onMenu(item) })
                        .onSecondaryPress(id) { onMenu(item) }
                        .padding(start = (12 + depth * 20).dp, end = 12.dp, top = 10.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only a node with visible children gets an arrow. Tapping it stores the
                    // opposite of the current open state. While searching, a tap on an open node
                    // records false, but the node stays open until the query is cleared.
                    if (hasChildren) {
                        Icon(
                            if (open) Icons.Default.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp).clickable { toggled[id] = !open },
                        )
                    } else {
                        // Leaves get an empty 20dp slot so names at the same depth line up with
                        // those that have arrows.
                        Spacer(Modifier.width(20.dp))
                    }
                    Spacer(Modifier.width(6.dp))
                    Text(nameOf(item), modifier = Modifier.weight(1f), color = if (lit) accentGreen else MaterialTheme.colorScheme.onSurface)
                    val sub = subtitleOf(item)
                    // The subtitle appears only when subtitleOf returns non-blank text; the
                    // default returns "".
                    if (sub.isNotBlank()) Text(sub, color = textMuted, style = MaterialTheme.typography.bodySmall)
                }
                // Children are drawn right after their parent row, and only when the node has
                // visible children and is open.
                if (hasChildren && open) rows(id, depth + 1)
            }
        }
        // Drawing starts from the null group, which holds the roots.
        rows(null, 0)
    }
}

/**
 * Category rows. In unified mode each row shows an income or expense subtitle, found by comparing
 * its type with "INCOME" without regard to case; any other type counts as expense. Outside unified
 * mode there is no subtitle. An empty list shows the nothing-found text under the tree.
 */
@Composable
private fun categoryListItem(
    visible: List<DesktopCategory>,
    highlightId: Long?,
    query: String,
    onShowTxs: (Long, String) -> Unit,
    byId: Map<Long, DesktopCategory>,
    expandIds: Set<Long>,
    unified: Boolean,
    editor: DesktopCategory?,
    onMenu: (DesktopCategory) -> Unit,
) {
    RefTreeRows(
        visible, { it.id }, { it.parentId }, { it.name }, highlightId, query, expandIds, onShowTxs, onMenu,
        subtitleOf = { c -> if (!unified) "" else if (c.type.equals("INCOME", true)) DesktopStrings.income() else DesktopStrings.expense() },
    )
    if (visible.isEmpty()) Text(DesktopStrings.nothingFound(), Modifier.padding(24.dp), color = textMuted)
}

/**
 * Project rows. A long or secondary press stores the project in menuFor, which opens the pane's
 * menu. The empty text is the same as for categories.
 */
@Composable
private fun ProjectsPaneRows(
    visible: List<DesktopProject>,
    highlightId: Long?,
    query: String,
    onShowTxs: (Long, String) -> Unit,
    byId: Map<Long, DesktopProject>,
    expandIds: Set<Long>,
    editor: MutableState<DesktopProject?>,
    menuFor: MutableState<DesktopProject?>,
) {
    RefTreeRows(visible, { it.id }, { it.parentProjectId }, { it.name }, highlightId, query, expandIds, onShowTxs, { menuFor.value = it })
    if (visible.isEmpty()) Text(DesktopStrings.nothingFound(), Modifier.padding(24.dp), color = textMuted)
}

/**
 * Classification rows; onLongPress is passed to RefTreeRows as the menu callback.
 */
@Composable
private fun ClassificationTree(
    items: List<DesktopClassification>,
    byId: Map<Long, DesktopClassification>,
    expandIds: Set<Long>,
    query: String,
    highlightId: Long?,
    onEdit: (DesktopClassification) -> Unit,
    onLongPress: (DesktopClassification) -> Unit,
    onShowTxs: (Long, String) -> Unit,
) {
    RefTreeRows(items, { it.id }, { it.parentId }, { it.name }, highlightId, query, expandIds, onShowTxs, onLongPress)
}

/** State accessors for the entity dialog's `editor`/`txMenu`/selection/`bulkPicker`/search. */
private fun readEntityEditor(editor: MutableState<TxEditorState?>): TxEditorState? = editor.value
private fun writeEntityEditor(editor: MutableState<TxEditorState?>, state: TxEditorState?) {
    editor.value = state
}
private fun readTxMenu(txMenu: MutableState<DesktopTransaction?>): DesktopTransaction? = txMenu.value
private fun writeTxMenu(txMenu: MutableState<DesktopTransaction?>, transaction: DesktopTransaction?) {
    txMenu.value = transaction
}
private fun readSelectionMode(selectionMode: MutableState<Boolean>): Boolean = selectionMode.value
private fun writeSelectionMode(selectionMode: MutableState<Boolean>, value: Boolean) { selectionMode.value = value }
private fun readSelectedIds(selectedIds: MutableState<Set<Long>>): Set<Long> = selectedIds.value
private fun writeSelectedIds(selectedIds: MutableState<Set<Long>>, set: Set<Long>) { selectedIds.value = set }
private fun readBulkPicker(bulkPicker: MutableState<String?>): String? = bulkPicker.value
private fun writeBulkPicker(bulkPicker: MutableState<String?>, s: String?) { bulkPicker.value = s }
private fun readSearchOpen(searchOpen: MutableState<Boolean>): Boolean = searchOpen.value
private fun writeSearchOpen(searchOpen: MutableState<Boolean>, value: Boolean) { searchOpen.value = value }
private fun readSearch(search: MutableState<String>): String = search.value
private fun writeSearch(search: MutableState<String>, s: String) { search.value = s }

/** Back: leave selection mode, else close and clear the search, else dismiss. */
internal fun onBackPressed(
    onDismiss: () -> Unit,
    selectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
    searchOpen: MutableState<Boolean>,
    search: MutableState<String>,
) {
    // Back steps out one layer at a time. It first leaves selection mode and clears the selected
    // ids, then closes an open search and clears its text, and only then calls onDismiss. For
    // example, with selection on and search open, three presses close the dialog.
    when {
        readSelectionMode(selectionMode) -> { writeSelectionMode(selectionMode, false); writeSelectedIds(selectedIds, emptySet()) }
        readSearchOpen(searchOpen) -> { writeSearchOpen(searchOpen, false); writeSearch(search, "") }
        else -> onDismiss()
    }
}

private fun pickBulk(bulkPicker: MutableState<String?>, it: String) { writeBulkPicker(bulkPicker, it) }

/** Opens a transaction in the editor. */
internal fun editTx(snapshot: LedgerSnapshot, editor: MutableState<TxEditorState?>, tx: DesktopTransaction) {
    // Builds editor state from the transaction, the snapshot's active accounts and the snapshot
    // itself, and stores it so the editor opens.
    writeEntityEditor(editor, TxEditorState.edit(tx, snapshot.activeAccounts, snapshot))
}

/**
 * Applies an edited transaction to the backup JSON. On success the new JSON is passed up with the
 * saved toast, and the editor closes only when closeAfter is set. If applyTo throws, nothing is
 * applied and the editor state stays as it was.
 */
internal fun applyEdit(
    backupJson: String,
    onApplyJson: (String, String) -> Unit,
    editor: MutableState<TxEditorState?>,
    next: TxEditorState,
    closeAfter: Boolean,
) {
    val result = runCatching { next.applyTo(backupJson) }
    if (result.isSuccess) {
        onApplyJson(result.getOrThrow(), DesktopStrings.savedToast())
        if (closeAfter) writeEntityEditor(editor, null)
    }
}
