/*
 * Builds the settings screen as one scrollable stack of glass cards: appearance, security, books,
 * import and export, then whatever SettingsExtrasTab adds. The blocks keep no ledger of their own.
 * Book changes leave through the callbacks: a rewritten backup JSON goes to onApplyJson, a new
 * entry map plus JSON goes to onApplyEntries, and a copied session goes to onSessionChange.
 * Display, lock and book choices are written straight to stores such as DesktopUiPrefs,
 * DesktopPinStore, BooksPrefsStore and CloudPrefsStore. Each block holds its drafts and open
 * dialogs in remember slots, which live only as long as the surrounding key keeps its value.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.LedgerSession
import com.alsafen.desktop.ledger.BooksMutator
import com.alsafen.desktop.ledger.BooksPrefsStore
import com.alsafen.desktop.ledger.DesktopBookInfo
import com.alsafen.desktop.ledger.DesktopDateFormat
import com.alsafen.desktop.theme.DesktopThemeMode
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.textMuted
import com.alsafen.desktop.cloud.CloudPrefsStore
import org.json.JSONObject

/** The Settings tab: appearance, security, books, import/export, banks, backups, cloud, Pro key, about. */
@Composable
internal fun SettingsTab(
    session: LedgerSession,
    onSessionChange: (LedgerSession) -> Unit,
    themeMode: DesktopThemeMode,
    onThemeChanged: (DesktopThemeMode) -> Unit,
    onLanguageChanged: () -> Unit,
    onApplyJson: (String, String) -> Unit,
    onApplyEntries: (Map<String, ByteArray>, String, String) -> Unit,
    onStatus: (String) -> Unit,
) {
    // Glass panels read their look from the prefs; a new tick draws the cards again with it.
    val glassTick = remember { mutableStateOf(0) }
    // The cards share one scrolled column and sit 12 dp apart.
    ScrollableColumnWithBar(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Because key wraps every card, a bump of glassTick discards all remember slots below it,
        // not only the appearance ones. Open dialogs close, typed drafts are lost and the sliders
        // read their values from DesktopUiPrefs again.
        key(glassTick.value) {
            SettingsCard(DesktopStrings.appearance()) {
                // The trailing lambda is AppearanceBlock's onGlassChanged, which it calls only
                // when a glass slider is released.
                AppearanceBlock(session, onApplyJson, themeMode, onThemeChanged, onLanguageChanged) { glassTick.value++ }
            }
            SettingsCard(DesktopStrings.t("Защита", "Security")) {
                // The PIN and the archive password are separate: the PIN lives in DesktopPinStore
                // on this machine, while the archive password belongs to the session and the cloud
                // settings.
                PinBlock(onStatus)
                ArchivePasswordBlock(session, onSessionChange)
            }
            SettingsCard(DesktopStrings.t("Книги", "Books")) { BooksBlock(session, onApplyEntries) }
            SettingsCard(DesktopStrings.t("Импорт и экспорт", "Import and export")) {
                ImportBlock(session, onApplyJson, onApplyEntries, onStatus)
            }
            // The extra settings sit inside the same key, so they are rebuilt too when the glass
            // look changes.
            SettingsExtrasTab(session, onApplyJson, onStatus)
        }
    }
}

/**
 * Wraps a block in a glass card no wider than 960 dp. The card has an accent-coloured title and
 * puts the content in a column 8 dp below it, with its rows 8 dp apart.
 */
@Composable
internal fun SettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    GlassCard(Modifier.fillMaxWidth().widthIn(max = 960.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = accentGreen)
        Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** A caption and a row of chips, one of them chosen. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SettingsChoiceRow(label: String, options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // The caption is a separate Text, so callers get it above the chips rather than beside them.
    Text(label, color = textMuted, style = MaterialTheme.typography.bodySmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is marked only when its index equals selected, so with -1 (what indexOf returns
        // for a missing value) no chip shows as chosen. Clicking a chip that is already chosen
        // calls onSelect again with the same index.
        options.forEachIndexed { i, o -> FilterChip(selected = i == selected, onClick = { onSelect(i) }, label = { Text(o) }) }
    }
}

@Composable
internal fun SettingsSwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row's toggleable takes the clicks and passes the new value to onChange.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        // The Switch gets a null handler, so a click reaches only the row and the value flips
        // once.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * The date format is written into the book's JSON, the classification label may go both into the
 * preferences and into the book, and the other choices stay local preferences.
 */
@Composable
private fun AppearanceBlock(
    session: LedgerSession,
    onApplyJson: (String, String) -> Unit,
    themeMode: DesktopThemeMode,
    onThemeChanged: (DesktopThemeMode) -> Unit,
    onLanguageChanged: () -> Unit,
    onGlassChanged: () -> Unit,
) {
    val languages = DesktopAppLanguage.entries
    // Chip i sets languages[i], so the caption order must match the order of
    // DesktopAppLanguage.entries.
    SettingsChoiceRow(
        DesktopStrings.language(),
        listOf(DesktopStrings.langSystem(), DesktopStrings.langRu(), DesktopStrings.langEn()),
        languages.indexOf(DesktopUiPrefs.appLanguage()),
    ) { i ->
        DesktopUiPrefs.setAppLanguage(languages[i])
        // onLanguageChanged runs after the preference is stored, so whatever it rebuilds reads the
        // new language.
        onLanguageChanged()
    }
    // A fixed list: chip i maps to modes[i], and the current mode is shown by its index in this
    // list.
    val modes = listOf(DesktopThemeMode.SYSTEM, DesktopThemeMode.LIGHT, DesktopThemeMode.DARK)
    SettingsChoiceRow(
        DesktopStrings.theme(),
        listOf(DesktopStrings.themeSystem(), DesktopStrings.themeLight(), DesktopStrings.themeDark()),
        modes.indexOf(themeMode),
    ) { onThemeChanged(modes[it]) }
    val formats = DesktopDateFormat.entries
    // The chosen format is written by its enum name into the book's top-level dateFormat field,
    // and the whole JSON goes through onApplyJson. Each chip is labelled with the pattern itself.
    // The chosen chip is read back from session.snapshot, so it moves only once the caller applies
    // the JSON.
    SettingsChoiceRow(DesktopStrings.dateFormat(), formats.map { it.pattern }, formats.indexOf(session.snapshot.dateFormat)) { i ->
        onApplyJson(JSONObject(session.backupJson).put("dateFormat", formats[i].name).toString(), DesktopStrings.savedToast())
    }
    // While dragging, the slider moves only this local draft. The preference is written, and the
    // cards rebuilt, in onValueChangeFinished, where the value is cut to a whole percent; for
    // example 57.8 is stored as 57.
    val alpha = remember { mutableStateOf(DesktopUiPrefs.glassAlphaPercent().toFloat()) }
    Text(DesktopStrings.t("Непрозрачность стекла: ${alpha.value.toInt()}%", "Glass opacity: ${alpha.value.toInt()}%"))
    Slider(alpha.value, { alpha.value = it }, valueRange = 10f..100f, onValueChangeFinished = {
        DesktopUiPrefs.setGlassAlphaPercent(alpha.value.toInt())
        onGlassChanged()
    })
    val mid = remember { mutableStateOf(DesktopUiPrefs.glassGradientMidPercent().toFloat()) }
    Text(DesktopStrings.t("Середина градиента: ${mid.value.toInt()}%", "Gradient middle: ${mid.value.toInt()}%"))
    // Same pattern for the gradient middle, which is limited to 5 to 95 percent.
    Slider(mid.value, { mid.value = it }, valueRange = 5f..95f, onValueChangeFinished = {
        DesktopUiPrefs.setGlassGradientMidPercent(mid.value.toInt())
        onGlassChanged()
    })
    // A draft of the label, written to the preferences only by the Save button.
    val label = remember { mutableStateOf(DesktopUiPrefs.classificationLabel()) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            label.value, { label.value = it }, Modifier.weight(1f), singleLine = true,
            label = { Text(DesktopStrings.t("Подпись классификации", "Classification label")) },
        )
        // Save stores the label locally, copies it into the book when the book has its own label,
        // and then reloads the draft from the preference. The field therefore shows the value that
        // was kept after any normalizing.
        GlassFilledButton(onClick = {
            DesktopUiPrefs.setClassificationLabel(label.value)
            // A label the book carries wins over the local one, so it is changed in the book too.
            if (DesktopUiPrefs.bookClassificationLabel != null) {
                // put changes the parsed copy and returns it, so the JSON sent keeps every other
                // field of backupJson.
                val root = JSONObject(session.backupJson)
                onApplyJson(root.put("classificationFieldLabel", DesktopUiPrefs.normalizeClassificationLabel(label.value)).toString(), DesktopStrings.savedToast())
            }
            label.value = DesktopUiPrefs.classificationLabel()
        }) { Text(DesktopStrings.save()) }
    }
}

/**
 * Handles this machine's PIN lock: it shows whether a PIN exists, toggles asking for it, removes
 * it, and opens a dialog to set or change it.
 */
@Composable
private fun PinBlock(onStatus: (String) -> Unit) {
    // hasPin and enabled are copies read from the store once. They do not follow the store by
    // themselves, so each handler here that writes the store also sets them again.
    val hasPin = remember { mutableStateOf(DesktopPinStore.hasPin()) }
    val enabled = remember { mutableStateOf(DesktopPinStore.isEnabled()) }
    val showSet = remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    Text(if (hasPin.value) DesktopStrings.t("PIN задан", "A PIN is set") else DesktopStrings.t("PIN не задан", "No PIN"), color = textMuted)
    if (hasPin.value) {
        SettingsSwitchRow(DesktopStrings.t("Спрашивать PIN при запуске и после сворачивания", "Ask for the PIN at start and after minimizing"), enabled.value) {
            DesktopPinStore.setEnabled(it)
            // enabled is read back from the store rather than set to the switch value, so the
            // switch shows what the store actually kept.
            enabled.value = DesktopPinStore.isEnabled()
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Opening the dialog clears both fields, so an earlier cancelled entry does not show up
        // again.
        GlassGhostButton(onClick = { pin.value = ""; confirm.value = ""; showSet.value = true }) { Text(pinSetTitle(hasPin.value)) }
        // Removing the PIN also turns the local switch state off.
        if (hasPin.value) GlassGhostButton(onClick = {
            DesktopPinStore.clearPin()
            hasPin.value = false
            enabled.value = false
            onStatus(DesktopStrings.t("PIN удалён", "PIN removed"))
        }) { Text(DesktopStrings.t("Удалить PIN", "Remove PIN")) }
    }
    if (showSet.value) {
        Dialog(onDismissRequest = { showSet.value = false }) {
            GlassCard(Modifier.widthIn(max = 420.dp)) {
                // Saving is allowed only for 4 to 12 characters that match the confirmation. For
                // example, "123" fails on length, and "1234" against "1243" fails on the match.
                val ok = pin.value.length in 4..12 && pin.value == confirm.value
                // The dialog content gets the state holders themselves rather than their values,
                // so it can update hasPin, enabled and the fields, and close itself through
                // showSet.
                PinSettingsBlockContent(focus, ok, onStatus, hasPin, pin, enabled, showSet, confirm)
            }
        }
    }
}

/**
 * Sets, changes or removes the archive password; each result goes out as a new session through
 * onSessionChange.
 */
@Composable
private fun ArchivePasswordBlock(session: LedgerSession, onSessionChange: (LedgerSession) -> Unit) {
    val showSet = remember { mutableStateOf(false) }
    val showClear = remember { mutableStateOf(false) }
    val pwd = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // An empty session password means the archive is not encrypted; the caption, the buttons and
    // the dialog title all depend on this.
    val has = session.password.isNotEmpty()
    // The password seals the next save and upload; the cloud settings keep it for the next open.
    val onSetPassword: (String) -> Unit = { p ->
        val cloud = session.cloud?.copy(archivePassword = p)
        if (cloud != null) runCatching { CloudPrefsStore.save(cloud) }
        onSessionChange(
            session.copy(
                password = p, cloud = cloud ?: session.cloud, dirty = true,
                bundle = session.bundle.copy(wasEncrypted = p.isNotEmpty()),
                statusMessage = if (p.isEmpty()) DesktopStrings.t("Пароль архива снят", "Archive password removed")
                else DesktopStrings.t("Пароль архива задан", "Archive password set"),
            ),
        )
    }
    Text(
        if (has) DesktopStrings.t("Архив шифруется паролем", "The archive is encrypted with a password")
        else DesktopStrings.t("Архив без пароля", "The archive has no password"),
        color = textMuted,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        GlassGhostButton(onClick = { pwd.value = ""; confirm.value = ""; showSet.value = true }) {
            Text(if (has) DesktopStrings.t("Сменить пароль", "Change password") else DesktopStrings.t("Задать пароль", "Set password"))
        }
        if (has) GlassGhostButton(onClick = { showClear.value = true }) { Text(DesktopStrings.t("Снять пароль", "Remove password")) }
    }
    if (showSet.value) {
        // tooShort and mismatch only drive the warnings and stay false while their field is empty,
        // so an untouched dialog shows no errors. canSave is checked on its own: a non-empty
        // password shorter than ARCHIVE_PASSWORD_MIN_LENGTH shows the warning, while an empty one
        // shows none but still keeps canSave false.
        val tooShort = pwd.value.isNotEmpty() && pwd.value.length < ARCHIVE_PASSWORD_MIN_LENGTH
        val mismatch = confirm.value.isNotEmpty() && confirm.value != pwd.value
        val canSave = pwd.value.length >= ARCHIVE_PASSWORD_MIN_LENGTH && pwd.value == confirm.value
        Dialog(onDismissRequest = { showSet.value = false }) {
            GlassCard(Modifier.widthIn(max = 420.dp)) {
                ArchiveEncryptionPasswordFields(has, focus, canSave, onSetPassword, tooShort, mismatch, pwd, showSet, confirm)
            }
        }
    }
    // The clear dialog hands onSetPassword to its button. In onSetPassword, an empty password
    // turns wasEncrypted off, marks the session dirty and reports the removal.
    if (showClear.value) {
        Dialog(onDismissRequest = { showClear.value = false }) {
            GlassCard(Modifier.widthIn(max = 420.dp)) {
                Text(DesktopStrings.t("Следующее сохранение будет без шифрования.", "The next save will not be encrypted."))
                GlassDialogFooter(onDismiss = { showClear.value = false }) { ArchiveEncryptionClearButton(onSetPassword, showClear) }
            }
        }
    }
}

/**
 * Lists the books stored in the archive and opens, renames, deletes, saves as or creates them,
 * each time by passing a new entry map and JSON to onApplyEntries.
 */
@Composable
private fun BooksBlock(session: LedgerSession, onApplyEntries: (Map<String, ByteArray>, String, String) -> Unit) {
    val entries = session.bundle.otherEntries
    val json = session.backupJson
    // The book preferences (current book id, autosave) are read once and kept here. The autosave
    // switch and Save as write them back at once.
    val prefs = remember { mutableStateOf(BooksPrefsStore.load()) }
    val editBook = remember { mutableStateOf<DesktopBookInfo?>(null) }
    val confirmDelete = remember { mutableStateOf<DesktopBookInfo?>(null) }
    // "saveAs" or "empty" while the name dialog is open.
    val naming = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf("") }
    // The list is read from session.bundle.otherEntries on every recomposition, so it follows the
    // session after each apply.
    val books = BooksMutator.list(entries)
    if (books.isEmpty()) Text(DesktopStrings.t("В архиве нет сохранённых книг", "No books saved in the archive"), color = textMuted)
    books.forEach { book ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A book is marked as open when its id matches currentBookId in these preferences.
            val current = book.id == prefs.value.currentBookId
            Text(book.name + if (current) DesktopStrings.t(" (открыта)", " (open)") else "", Modifier.weight(1f), color = if (current) accentGreen else MaterialTheme.colorScheme.onSurface)
            // If opening throws, prefs and the session stay as they were, and the exception
            // message is shown below the list.
            GlassTextButton(onClick = {
                runCatching { BooksMutator.open(entries, json, book, prefs.value) }
                    .onSuccess { (next, snap, nextPrefs) ->
                        prefs.value = nextPrefs
                        // Remembered report selections hold ids of the book that is left.
                        DesktopUiPrefs.resetLedgerIdSelections()
                        onApplyEntries(next, snap, DesktopStrings.t("Открыта книга «${book.name}»", "Opened book \"${book.name}\""))
                    }
                    .onFailure { error.value = it.message.orEmpty() }
            }) { Text(DesktopStrings.open()) }
            GlassTextButton(onClick = { editBook.value = book }) { Text(DesktopStrings.t("Переименовать", "Rename")) }
            GlassTextButton(onClick = { confirmDelete.value = book }) { Text(DesktopStrings.delete()) }
        }
    }
    if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        GlassGhostButton(onClick = { naming.value = "saveAs" }) { Text(DesktopStrings.t("Сохранить текущую как…", "Save current as…")) }
        GlassGhostButton(onClick = { naming.value = "empty" }) { Text(DesktopStrings.t("Создать пустую…", "Create empty…")) }
    }
    // The switch writes the flag to BooksPrefsStore at once, not with the next book change.
    SettingsSwitchRow(DesktopStrings.t("Сохранять открытую книгу при переключении", "Save the open book when switching"), prefs.value.autosave) {
        prefs.value = prefs.value.copy(autosave = it)
        BooksPrefsStore.save(prefs.value)
    }
    editBook.value?.let { book ->
        val field = remember(book) { mutableStateOf(TextFieldValue(book.name)) }
        Dialog(onDismissRequest = { editBook.value = null }) {
            GlassCard(Modifier.widthIn(max = 420.dp)) {
                // BooksBlockRenameContent returns composable content, which is invoked here at
                // once.
                BooksBlockRenameContent(field, remember { FocusRequester() }, entries, book, onApplyEntries, json, editBook)()
            }
        }
    }
    confirmDelete.value?.let { book ->
        Dialog(onDismissRequest = { confirmDelete.value = null }) {
            GlassCard(Modifier.widthIn(max = 420.dp)) {
                Text(DesktopStrings.t("Удалить книгу «${book.name}»?", "Delete book \"${book.name}\"?"))
                GlassDialogFooter(onDismiss = { confirmDelete.value = null }) {
                    // The returned content is invoked with the footer's receiver as its argument.
                    BooksBlockDeleteButton(entries, book, onApplyEntries, json, prefs, confirmDelete)(this)
                }
            }
        }
    }
    // naming holds the kind of the dialog, so one name dialog serves both Save as and Create
    // empty.
    naming.value?.let { kind ->
        val name = remember(kind) { mutableStateOf("") }
        // save does nothing for a blank name, the same rule that disables the button and the Enter
        // shortcut, so the dialog stays open.
        val save = {
            if (name.value.isNotBlank()) {
                if (kind == "saveAs") {
                    val (next, info) = BooksMutator.saveCurrentAs(entries, name.value, json)
                    // Save as makes the new copy the current book and stores that at once; the
                    // JSON sent on is the current one, unchanged.
                    prefs.value = prefs.value.copy(currentBookId = info.id).also { BooksPrefsStore.save(it) }
                    onApplyEntries(next, json, DesktopStrings.t("Книга сохранена", "Book saved"))
                } else {
                    // Only the new entry map is used; currentBookId is left as it was, so the open
                    // book stays current.
                    onApplyEntries(BooksMutator.createEmpty(entries, name.value, json).first, json, DesktopStrings.t("Книга создана", "Book created"))
                }
                // The dialog closes only after a successful save; a blank name leaves it open.
                naming.value = null
            }
        }
        Dialog(onDismissRequest = { naming.value = null }) {
            GlassCard(Modifier.widthIn(max = 420.dp)) {
                OutlinedTextField(
                    name.value, { name.value = it }, Modifier.fillMaxWidth().enterToConfirm(name.value.isNotBlank(), save),
                    label = { Text(DesktopStrings.t("Название книги", "Book name")) }, singleLine = true,
                )
                GlassDialogFooter(onDismiss = { naming.value = null }) {
                    GlassFilledButton(onClick = save, enabled = name.value.isNotBlank()) { Text(DesktopStrings.save()) }
                }
            }
        }
    }
}
