/*
 * Lets the user browse, search, create, edit, delete and test the recognition templates in a
 * ledger snapshot, but never stores them itself. The outer dialog lists snapshot.parseTemplates,
 * filtered by an optional search box. Tapping a row opens a menu, and its choices set either the
 * editor state or the delete-confirmation state; each of these states drives its own dialog,
 * composed after the main one. Each change is computed by ParseTemplatesMutator from backupJson
 * and passed with a status message to onApplyJson, so the caller must store the new JSON and
 * supply a fresh snapshot. The editor keeps one state holder per field, builds a
 * DesktopParseTemplate from them to save or test, and can refill fields from bank presets.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.alsafen.desktop.ledger.BankProfilesMutator
import com.alsafen.desktop.ledger.DesktopBankProfileRef
import com.alsafen.desktop.ledger.DesktopParseTemplate
import com.alsafen.desktop.ledger.DesktopParseTemplatePresets
import com.alsafen.desktop.ledger.DesktopParseTemplatesJson
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.ParseTemplatesMutator
import com.alsafen.desktop.ledger.DesktopNotificationParser
import com.alsafen.desktop.theme.GlassCardTokens
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape

import kotlin.math.abs

/**
 * Main list dialog. backupJson is the catalog JSON that every delete and save starts from.
 * onApplyJson receives the resulting JSON and a short, user-facing status text. The list only
 * changes when the caller passes in a new snapshot.
 */
@Composable
fun ParseTemplatesDialog(
    snapshot: LedgerSnapshot,
    backupJson: String,
    onDismiss: () -> Unit,
    onApplyJson: (String, String) -> Unit,
) {
    // Toggled by the search icon; the search field is composed only while this is true.
    var searchOpen by remember { mutableStateOf(false) }
    // Raw search text; it is trimmed and lowercased only when the list is filtered, so the field
    // shows exactly what was typed.
    var search by remember { mutableStateOf("") }
    // Template whose action menu is open; null means no menu is shown.
    var menuTemplate by remember { mutableStateOf<DesktopParseTemplate?>(null) }
    // Template waiting for delete confirmation; null hides the confirmation dialog.
    var toDelete by remember { mutableStateOf<DesktopParseTemplate?>(null) }
    // Template open in the editor. It is ignored while creating is true, because the editor is
    // then started empty.
    var editor by remember { mutableStateOf<DesktopParseTemplate?>(null) }
    // True while the editor is open for a new template; it also selects the "created" status
    // message after a save.
    var creating by remember { mutableStateOf(false) }
    // Keyed on snapshot.bankProfiles, so the profile list is rebuilt only when that field changes,
    // not on every recomposition.
    val profiles = remember(snapshot.bankProfiles) { bankProfilesFor(snapshot) }
    val searchFocus = remember { FocusRequester() }

    // Runs each time searchOpen flips. Focus is requested only on opening, so the user can type at
    // once.
    LaunchedEffect(searchOpen) {
        if (searchOpen) {
            // requestFocus can throw if the text field is not attached to a focus node yet;
            // runCatching drops that failure instead of crashing the dialog.
            runCatching { searchFocus.requestFocus() }
        }
    }

    // Recomputed only when the templates or the search text change. The match is a
    // case-insensitive substring test on the display name or on the bank label. For example,
    // typing "  SBER " gives q = "sber", which keeps any template whose name or profile label
    // contains it.
    val filtered = remember(snapshot.parseTemplates, search) {
        val q = search.trim().lowercase()
        // An empty or all-space query shows every template, in catalog order.
        if (q.isEmpty()) {
            snapshot.parseTemplates
        } else {
            snapshot.parseTemplates.filter { t ->
                t.displayName.lowercase().contains(q) ||
                    profileLabel(profiles, t.profileId).lowercase().contains(q)
            }
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        // Width is bounded between 480 and 720 dp and height is capped, so long lists scroll
        // inside the card instead of growing the window.
        GlassCard(Modifier.widthIn(min = 480.dp, max = 720.dp).heightIn(max = 640.dp)) {
            Column(Modifier.fillMaxWidth().fillMaxHeight().padding(20.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        DesktopStrings.parseTemplates(),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    // Closing the search box keeps the typed text, so the filter stays active
                    // while the field is hidden.
                    IconButton(onClick = { searchOpen = !searchOpen }) {
                        Icon(Icons.Default.Search, contentDescription = null)
                    }
                    // Only sets the flag; the editor dialog further down reacts to it.
                    IconButton(onClick = { creating = true }) {
                        Icon(Icons.Default.Add, contentDescription = DesktopStrings.add())
                    }
                    TextButton(onClick = onDismiss) { Text(DesktopStrings.close()) }
                }
                if (searchOpen) {
                    // The focusRequester is attached here, which is why the focus request above
                    // runs only while searchOpen is true.
                    GlassTextField(
                        value = search,
                        onValueChange = { search = it },
                        label = {
                            Text(DesktopStrings.t("Поиск шаблона", "Search template"))
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp).focusRequester(searchFocus),
                    )
                }
                // A search that matches nothing shows its own text.
                if (filtered.isEmpty()) {
                    Text(
                        if (snapshot.parseTemplates.isEmpty()) {
                            DesktopStrings.t(
                                "Пока нет шаблонов — добавьте первый",
                                "No templates yet — add your first one",
                            )
                        } else {
                            DesktopStrings.t(
                                "Ничего не найдено",
                                "No templates match the search",
                            )
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(vertical = 16.dp),
                    )
                } else {
                    val listState = rememberLazyListState()
                    // weight(1f, fill = false) lets the list take only the height it needs while
                    // never taking more than the space left in the card.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.weight(1f, fill = false).fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Items are keyed by template id, so ids must be unique within the list;
                        // LazyColumn rejects duplicate keys.
                        items(filtered, key = { it.id }) { t ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(GlassCardTokens.cornerRadius))
                                    .clickable { menuTemplate = t }
                                    .padding(horizontal = 8.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        t.displayName,
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    Text(
                                        profileLabel(profiles, t.profileId),
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                                Icon(
                                    Icons.Default.Edit,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                    // Shares listState with the LazyColumn, so the scrollbar tracks the list's own
                    // scroll position.
                    VerticalScrollbar(rememberScrollbarAdapter(listState), Modifier.fillMaxHeight())
                }
            }
        }
    }

    // Action menu for the tapped row. A blank display name falls back to the id, so the title is
    // never empty.
    menuTemplate?.let { t ->
        GlassMenuDialog(
            title = t.displayName.ifBlank { t.id },
            items = listOf(
                GlassMenuItem(DesktopStrings.edit(), Icons.Default.Edit) {
                    // Opens the editor and closes the menu in the same click, so only one dialog
                    // is on screen at a time.
                    editor = t
                    menuTemplate = null
                },
                GlassMenuItem(
                    DesktopStrings.delete(),
                    Icons.Default.Delete,
                    MaterialTheme.colorScheme.error,
                ) {
                    // Moves the template into confirmation instead of deleting it right away.
                    toDelete = t
                    menuTemplate = null
                },
            ),
            onDismiss = { menuTemplate = null },
        )
    }

    // Confirmation dialog. Cancel and dismiss both only clear toDelete, so no JSON is produced.
    toDelete?.let { t ->
        Dialog(onDismissRequest = { toDelete = null }) {
            GlassCard(Modifier.widthIn(min = 360.dp, max = 480.dp)) {
                Column(Modifier.fillMaxWidth().padding(20.dp)) {
                    Text(
                        DesktopStrings.delete(),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Uses the same blank-name fallback to the id as the menu title.
                    Text(DesktopStrings.confirmDeleteTemplate(t.displayName.ifBlank { t.id }))
                    Spacer(Modifier.height(20.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = { toDelete = null }) { Text(DesktopStrings.cancel()) }
                        Spacer(Modifier.width(8.dp))
                        // Computes the new catalog from backupJson by template id and hands it to
                        // the caller, then closes this dialog. Unlike save, the mutator call is
                        // not wrapped in runCatching.
                        Button(
                            onClick = {
                                val json = ParseTemplatesMutator.delete(backupJson, t.id)
                                onApplyJson(
                                    json,
                                    DesktopStrings.t("Шаблон удалён", "Template deleted"),
                                )
                                toDelete = null
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.error,
                            ),
                        ) { Text(DesktopStrings.delete()) }
                    }
                }
            }
        }
    }

    // One editor serves both cases. creating takes precedence, so the editor opens empty even if
    // editor is also set.
    if (creating || editor != null) {
        val existing = if (creating) null else editor
        // The current ids are passed to the editor so that a new template can get an id that does
        // not clash with existing ones.
        val ids = snapshot.parseTemplates.map { it.id }.toSet()
        // The editor is only composed while this branch holds, so clearing both flags disposes it
        // together with all its field state.
        ParseTemplateEditorDialog(
            initial = existing,
            profiles = profiles,
            existingIds = ids,
            onDismiss = {
                creating = false
                editor = null
            },
            onSave = { draft ->
                runCatching {
                    // upsert runs inside runCatching. If it throws, onSuccess is skipped, nothing
                    // is applied and the editor stays open with its fields intact.
                    ParseTemplatesMutator.upsert(backupJson, draft)
                }.onSuccess { json ->
                    onApplyJson(
                        json,
                        if (creating) {
                            DesktopStrings.t("Шаблон распознавания создан", "Recognition template created")
                        } else {
                            DesktopStrings.t(
                                "Шаблон распознавания сохранён",
                                "Recognition template saved",
                            )
                        },
                    )
                    // Both flags are cleared only after a successful apply, which closes the
                    // editor.
                    creating = false
                    editor = null
                }
            },
        )
    }
}

/**
 * Editor form. initial is null for a new template. The form never writes JSON itself; onSave
 * receives a fully built template.
 */
@Composable
private fun ParseTemplateEditorDialog(
    initial: DesktopParseTemplate?,
    profiles: List<DesktopBankProfileRef>,
    existingIds: Set<String>,
    onDismiss: () -> Unit,
    onSave: (DesktopParseTemplate) -> Unit,
) {
    // Uses the edited template's bank or, for a new one, the first profile. This is null when
    // there are no profiles, and saving then fails with "Choose a bank".
    val defaultProfile = initial?.profileId ?: profiles.firstOrNull()?.id
    // A preset is looked up only for new templates, for the default bank. Keying on initial
    // recomputes it only when a different template is opened.
    val preset = remember(initial) {
        if (initial == null) {
            DesktopParseTemplatePresets.primaryForProfile(defaultProfile)
        } else {
            null
        }
    }
    // seed fills the keyword and optional regex fields from the edited template or the preset. The
    // name, must-contain, ignore list and balance flag come from initial alone, so a new template
    // starts with these empty.
    val seed = initial ?: preset

    // Held as a text-field value rather than a plain string because OutlinedTextField below takes
    // and returns that type.
    val name = remember(initial) { mutableStateOf(selectedTextFieldValue(initial?.displayName.orEmpty())) }
    val profileId = remember(initial) { mutableStateOf(defaultProfile) }
    // Not keyed on initial: sample text typed for testing survives a change of the edited
    // template.
    val previewText = remember { mutableStateOf("") }
    // Fallback order: the edited template's regex, then the preset's regex, then a built-in
    // pattern that captures digits with optional spaces and two decimals after a dot or comma.
    val amountRegex = remember(initial) {
        mutableStateOf(
            initial?.amountRegex
                ?: preset?.amountRegex
                ?: "(\\d[\\d\\s]*[.,]\\d{2})",
        )
    }
    val typeRule = remember(initial) {
        // KEYWORDS is the fallback rule when neither the template nor the preset gives one; it is
        // one of the values typeRuleLabel knows.
        mutableStateOf(initial?.typeRule ?: preset?.typeRule ?: "KEYWORDS")
    }
    val incomeKeywords = remember(initial) {
        // Keyword lists are edited as one comma-joined string and split back in template().
        // Built-in default stems are used when there is no seed.
        mutableStateOf(seed?.incomeKeywords?.joinToString(", ") ?: "зачисл, поступл, пополн")
    }
    val expenseKeywords = remember(initial) {
        mutableStateOf(seed?.expenseKeywords?.joinToString(", ") ?: "списан, покупк, оплат, снят")
    }
    // Optional regexes use an empty string for "none", which template() turns back into null.
    val merchantRegex = remember(initial) { mutableStateOf(seed?.merchantRegex.orEmpty()) }
    val cardRegex = remember(initial) { mutableStateOf(seed?.cardRegex.orEmpty()) }
    val mustContain = remember(initial) { mutableStateOf(initial?.mustContain.orEmpty()) }
    val ignoredSubstrings = remember(initial) {
        // The comma-joined ignore list is empty for new templates.
        mutableStateOf(initial?.ignoreIfContains?.joinToString(", ").orEmpty())
    }
    val requireBalance = remember(initial) { mutableStateOf(initial?.requireBalance ?: false) }
    // A non-blank value opens the error dialog; setting it back to "" closes it.
    val error = remember { mutableStateOf("") }
    // Text of the last test run; null until the test button is first pressed.
    val previewResult = remember { mutableStateOf<String?>(null) }
    // Names the picker to show: "profile", "type" or "preset"; null shows none. Only one picker
    // can be open at a time.
    val pickerRequest = remember { mutableStateOf<String?>(null) }
    val nameFocusRequester = remember { FocusRequester() }

    // Keyed on Unit, so it focuses the name field once, when the editor first enters composition.
    LaunchedEffect(Unit) {
        runCatching { nameFocusRequester.requestFocus() }
    }

    // Builds a template from the current field values, or returns null when no bank is chosen.
    // Used both by the test button and by save. An edited template keeps its id. A new one gets an
    // id from newCustomId based on the trimmed title and existingIds, so that id follows the title
    // at the moment of the call. Keyword fields are split by splitKeywords. Optional fields that
    // are blank after trimming become null, so "  " for the card regex is stored as null.
    fun template(): DesktopParseTemplate? {
        val pid = profileId.value ?: return null
        val title = name.value.text.trim()
        val id = initial?.id ?: DesktopParseTemplatesJson.newCustomId(title, existingIds)
        return DesktopParseTemplate(
            id = id,
            profileId = pid,
            displayName = title,
            amountRegex = amountRegex.value.trim(),
            typeRule = typeRule.value,
            incomeKeywords = DesktopParseTemplatesJson.splitKeywords(incomeKeywords.value),
            expenseKeywords = DesktopParseTemplatesJson.splitKeywords(expenseKeywords.value),
            merchantRegex = merchantRegex.value.trim().ifEmpty { null },
            cardRegex = cardRegex.value.trim().ifEmpty { null },
            mustContain = mustContain.value.trim().ifEmpty { null },
            ignoreIfContains = DesktopParseTemplatesJson.splitKeywords(ignoredSubstrings.value),
            requireBalance = requireBalance.value,
        )
    }

    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.widthIn(min = 460.dp, max = 620.dp).heightIn(max = 680.dp)) {
            // Scrolls vertically because the form is taller than the 680 dp height cap.
            Column(
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (initial == null) DesktopStrings.newTemplate() else DesktopStrings.edit(),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = onDismiss) { Text(DesktopStrings.cancel()) }
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text(DesktopStrings.t("Название шаблона", "Template name")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().focusRequester(nameFocusRequester),
                )
                // Shows the bank label, or nothing when no profile is set. Clicking opens the
                // profile picker below.
                ReadOnlyPickerField(
                    label = DesktopStrings.bank(),
                    value = profileId.value?.let { profileLabel(profiles, it) }.orEmpty(),
                    onClick = { pickerRequest.value = "profile" },
                    modifier = Modifier.padding(top = 12.dp),
                )
                // The value is a fixed prompt, not the current preset; picking a preset overwrites
                // fields without remembering which preset was used.
                ReadOnlyPickerField(
                    label = DesktopStrings.t("Готовый пресет", "Bank preset"),
                    value = DesktopStrings.t("Подставить параметры сборки", "Fill build defaults"),
                    onClick = { pickerRequest.value = "preset" },
                    modifier = Modifier.padding(top = 8.dp),
                )
                // The amount regex is only checked when saving; the test button may still fail on
                // it, and that error is then shown as its result.
                GlassTextField(
                    value = amountRegex.value,
                    onValueChange = { amountRegex.value = it },
                    label = { Text(DesktopStrings.t("Регулярное выражение суммы", "Amount regex")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                // Shows a readable label for the stored rule code; unknown codes appear unchanged.
                ReadOnlyPickerField(
                    label = DesktopStrings.t("Тип операции", "Transaction type"),
                    value = typeRuleLabel(typeRule.value),
                    onClick = { pickerRequest.value = "type" },
                    modifier = Modifier.padding(top = 8.dp),
                )
                GlassTextField(
                    value = incomeKeywords.value,
                    onValueChange = { incomeKeywords.value = it },
                    label = { Text(DesktopStrings.t("Ключи дохода", "Income keywords")) },
                    supportingText = { Text(DesktopStrings.t("Через запятую", "Comma separated")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                GlassTextField(
                    value = expenseKeywords.value,
                    onValueChange = { expenseKeywords.value = it },
                    label = { Text(DesktopStrings.t("Ключи расхода", "Expense keywords")) },
                    supportingText = { Text(DesktopStrings.t("Через запятую", "Comma separated")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                GlassTextField(
                    value = merchantRegex.value,
                    onValueChange = { merchantRegex.value = it },
                    label = {
                        Text(DesktopStrings.t("Получатель (необязательно)", "Merchant regex (optional)"))
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                GlassTextField(
                    value = cardRegex.value,
                    onValueChange = { cardRegex.value = it },
                    label = { Text(DesktopStrings.t("Карта (необязательно)", "Card regex (optional)")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                GlassTextField(
                    value = mustContain.value,
                    onValueChange = { mustContain.value = it },
                    label = {
                        Text(
                            DesktopStrings.t(
                                "Обязательное вхождение (необязательно)",
                                "Must contain (optional)",
                            ),
                        )
                    },
                    supportingText = {
                        Text(
                            DesktopStrings.t(
                                "Строка или регулярное выражение, которые должны быть в сообщении",
                                "Text or regex that must appear in the message",
                            ),
                        )
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                GlassTextField(
                    value = ignoredSubstrings.value,
                    onValueChange = { ignoredSubstrings.value = it },
                    label = {
                        Text(
                            DesktopStrings.t(
                                "Игнорировать, если содержит",
                                "Ignore if contains",
                            ),
                        )
                    },
                    supportingText = { Text(DesktopStrings.t("Через запятую", "Comma separated")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                // Stored as the template's requireBalance flag; it has no other effect on the
                // form.
                SettingsSwitchRow(
                    checked = requireBalance.value,
                    onChange = { requireBalance.value = it },
                    label = DesktopStrings.t(
                        "Только сообщения с остатком на счёте",
                        "Only messages with account balance",
                    ),
                )
                // Multi-line sample message used only by the test button below; it is never saved.
                GlassTextField(
                    value = previewText.value,
                    onValueChange = { previewText.value = it },
                    label = {
                        Text(DesktopStrings.t("Проверить на примере сообщения", "Test sample message"))
                    },
                    singleLine = false,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(min = 96.dp),
                )
                OutlinedButton(
                    onClick = {
                        previewResult.value = runCatching {
                            // A null template means no bank is chosen, and that is reported as the
                            // test result instead of running the parser.
                            val t = template()
                                ?: return@runCatching DesktopStrings.t("Выберите банк", "Choose a bank")
                            // Parse the sample against a catalog that holds only this template
                            val dummyWrapper = ParseTemplatesMutator.upsert(
                                """{"catalogVersion":1,"templates":[],"profiles":{},"aliases":{},"stubRules":[]}""",
                                t,
                            )
                            // Parses with an empty title, the current time and no known accounts,
                            // so the test depends only on the body text and the template.
                            val result = DesktopNotificationParser.parse(
                                body = previewText.value,
                                title = "",
                                postedAt = System.currentTimeMillis(),
                                knownAccountIdsByIssuer = emptyMap(),
                                parseTemplatesJson = dummyWrapper,
                            )
                            // On success, each parsed transaction is listed with its absolute
                            // amount and bank label. For example, amountCents = -150000 is
                            // formatted from 150000, so the sign of an expense is not shown.
                            if (result.success) {
                                DesktopStrings.t("Распознано", "Parsed") + ": " +
                                    result.transactions.joinToString { tx ->
                                        "${ParseTemplatesMutator.formatCents(abs(tx.amountCents))} ${profileLabel(profiles, t.profileId)}"
                                    }
                            } else {
                                DesktopStrings.t("Не распознано", "Not matched")
                            }
                        }.getOrElse { e ->
                            e.message ?: "Error"
                        }
                    },
                    modifier = Modifier.padding(top = 8.dp),
                ) {
                    Text(DesktopStrings.t("Проверить шаблон", "Test template"))
                }
                // The result line is only composed after the first test run.
                previewResult.value?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Checks run in a fixed order and stop at the first failure, which sets error
                    // and returns without calling onSave: name, then bank, then amount regex, then
                    // merchant or card regex.
                    Button(onClick = {
                        if (name.value.text.isBlank()) {
                            error.value = DesktopStrings.t("Укажите название шаблона", "Enter template name")
                            return@Button
                        }
                        if (profileId.value == null) {
                            error.value = DesktopStrings.t("Выберите банк", "Choose a bank")
                            return@Button
                        }
                        if (amountRegex.value.isBlank() || regexError(amountRegex.value)) {
                            error.value = DesktopStrings.t(
                                "Проверьте regex суммы",
                                "Check the amount regex",
                            )
                            return@Button
                        }
                        if (regexError(merchantRegex.value) || regexError(cardRegex.value)) {
                            error.value = DesktopStrings.t(
                                "Ошибка в regex получателя или карты",
                                "Invalid merchant or card regex",
                            )
                            return@Button
                        }
                        template()?.let(onSave)
                    }) { Text(DesktopStrings.save()) }
                }
            }
        }
    }

    // Error dialog composed over the editor. Dismissing it or pressing OK clears the message and
    // keeps the form as it was.
    if (error.value.isNotBlank()) {
        Dialog(onDismissRequest = { error.value = "" }) {
            GlassCard(Modifier.widthIn(min = 320.dp, max = 440.dp)) {
                Column(Modifier.fillMaxWidth().padding(20.dp)) {
                    Text(
                        DesktopStrings.t("Ошибка", "Error"),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(error.value)
                    Spacer(Modifier.height(20.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        Button(onClick = { error.value = "" }) {
                            Text(DesktopStrings.t("Понятно", "OK"))
                        }
                    }
                }
            }
        }
    }

    // Exactly one picker is composed for the current request. Each branch clears pickerRequest on
    // select or dismiss.
    when (pickerRequest.value) {
        "profile" -> GlassListPickerDialog(
            title = DesktopStrings.bank(),
            items = profiles.map { it.displayName.ifBlank { it.id } },
            onDismiss = { pickerRequest.value = null },
            onSelect = { index ->
                val id = profiles[index].id
                if (initial == null && id != profileId.value) {
                    DesktopParseTemplatePresets.primaryForProfile(id)?.let { presetRef ->
                        amountRegex.value = presetRef.amountRegex
                        typeRule.value = presetRef.typeRule
                        incomeKeywords.value = presetRef.incomeKeywords.joinToString(", ")
                        expenseKeywords.value = presetRef.expenseKeywords.joinToString(", ")
                        merchantRegex.value = presetRef.merchantRegex.orEmpty()
                        cardRegex.value = presetRef.cardRegex.orEmpty()
                        // The name is filled from the preset only when still blank, so a name the
                        // user typed is kept.
                        if (name.value.text.isBlank()) {
                            name.value = selectedTextFieldValue(presetRef.displayName)
                        }
                    }
                }
                profileId.value = id
                pickerRequest.value = null
            },
            selectedIndex = profiles.indexOfFirst { it.id == profileId.value }.takeIf { it >= 0 },
        )
        "type" -> GlassListPickerDialog(
            title = DesktopStrings.t("Тип операции", "Transaction type"),
            items = DesktopParseTemplatesJson.TYPE_RULES.map { typeRuleLabel(it) },
            onDismiss = { pickerRequest.value = null },
            onSelect = { index ->
                typeRule.value = DesktopParseTemplatesJson.TYPE_RULES[index]
                pickerRequest.value = null
            },
            selectedIndex = DesktopParseTemplatesJson.TYPE_RULES.indexOf(typeRule.value).takeIf { it >= 0 },
        )
        "preset" -> {
            // Presets for the currently chosen bank; an empty list when no bank is set, which
            // gives an empty picker.
            val presets = profileId.value?.let { DesktopParseTemplatePresets.forProfile(it) }.orEmpty()
            GlassListPickerDialog(
                title = DesktopStrings.t("Пресет банка", "Bank preset"),
                items = presets.map { it.displayName },
                onDismiss = { pickerRequest.value = null },
                onSelect = { index ->
                    presets.getOrNull(index)?.let { p ->
                        amountRegex.value = p.amountRegex
                        // Unlike a bank change, choosing a preset overwrites these fields for
                        // edited templates as well. mustContain, the ignore list and the balance
                        // flag are left as they are.
                        typeRule.value = p.typeRule
                        incomeKeywords.value = p.incomeKeywords.joinToString(", ")
                        expenseKeywords.value = p.expenseKeywords.joinToString(", ")
                        merchantRegex.value = p.merchantRegex.orEmpty()
                        cardRegex.value = p.cardRegex.orEmpty()
                        if (name.value.text.isBlank()) {
                            name.value = selectedTextFieldValue(p.displayName)
                        }
                    }
                    pickerRequest.value = null
                },
            )
        }
    }
}

/**
 * Maps a stored rule code to a localized label; any code not listed here is shown as it is.
 */
private fun typeRuleLabel(rule: String): String = when (rule) {
    "KEYWORDS" -> DesktopStrings.t("По ключевым словам", "By keywords")
    "INCOME" -> DesktopStrings.t("Всегда доход", "Always income")
    "EXPENSE" -> DesktopStrings.t("Всегда расход", "Always expense")
    "AUTO" -> DesktopStrings.t("Автоматически", "Automatic")
    else -> rule
}

/**
 * Looks a profile up by id and returns its display name. A blank name or an id with no matching
 * profile both give the id itself, so the label is never empty unless the id is.
 */
private fun profileLabel(profiles: List<DesktopBankProfileRef>, id: String): String =
    profiles.find { it.id == id }?.displayName?.ifBlank { id } ?: id

/**
 * Loads the bank profiles for the dialog; the name suggests built-in profiles stand in when the
 * snapshot has none.
 */
private fun bankProfilesFor(snapshot: LedgerSnapshot): List<DesktopBankProfileRef> =
    BankProfilesMutator.profilesOrBuiltIn(snapshot)

/**
 * Returns true only for a non-blank pattern that fails to compile as a Kotlin Regex. A blank
 * pattern counts as valid, so optional fields can stay empty. For example, "(\\d" fails because
 * its group is never closed and gives true; "" gives false.
 */
private fun regexError(pattern: String): Boolean {
    if (pattern.isBlank()) return false
    return runCatching { Regex(pattern) }.isFailure
}
