/*
 * Renders the lower part of the Settings screen as five cards, each drawn by its own private
 * composable. Book-level switches do not save anything themselves: they build a rewritten copy of
 * session.backupJson and pass it, with a status text, to onApplyJson for the caller to apply.
 * Machine-level settings (auto-backup, cloud sign-out, Pro key) are written straight to their
 * store objects, and each block keeps remembered copies that it refreshes by reading the store
 * back after every write. Licence and update lookups run on Dispatchers.IO inside a coroutine,
 * while backup writes and file choosers run on the UI thread during the click.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.LedgerSession
import com.alsafen.desktop.cloud.CloudPrefsStore
import com.alsafen.desktop.cloud.CloudProvider
import com.alsafen.desktop.cloud.DesktopWebDavConfig
import com.alsafen.desktop.ledger.BankImportFlagsMutator
import com.alsafen.desktop.ledger.DesktopDateFormats
import com.alsafen.desktop.license.DesktopKeyLicense
import com.alsafen.desktop.sync.DesktopAutoBackup
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.accentOrange
import com.alsafen.desktop.theme.textMuted
import com.alsafen.desktop.update.DesktopSiteRelease
import com.alsafen.desktop.update.DesktopSiteUpdate
import com.alsafen.desktoppass.DesktopPass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.Desktop
import java.net.URI

/** The lower Settings blocks: banks (push/SMS), backups, cloud, Pro key on this PC, about. */
@Composable
internal fun SettingsExtrasTab(session: LedgerSession, onApplyJson: (String, String) -> Unit, onStatus: (String) -> Unit) {
    SettingsCard(DesktopStrings.banksPushSms()) { BanksBlock(session, onApplyJson) }
    SettingsCard(DesktopStrings.t("Резервные копии", "Backups")) { BackupBlock(session, onStatus) }
    SettingsCard(DesktopStrings.t("Облако", "Cloud")) { CloudBlock(session) }
    SettingsCard(DesktopStrings.t("Pro-ключ на этом ПК", "Pro key on this PC")) { ProKeyBlock() }
    SettingsCard(DesktopStrings.about()) { AboutBlock() }
}

/**
 * Shows the push and SMS import switches and three buttons that each open one manager dialog.
 * Every change goes out as new JSON built by BankImportFlagsMutator, together with the on or off
 * toast, through onApplyJson.
 */
@Composable
private fun BanksBlock(session: LedgerSession, onApplyJson: (String, String) -> Unit) {
    val snapshot = session.snapshot
    // The switches hold no local state: they show snapshot values and mutate the JSON read at this
    // composition. What they show therefore follows the session the caller updates.
    val json = session.backupJson
    // "profiles", "rules" or "templates" while its manager is open.
    val open = remember { mutableStateOf<String?>(null) }
    Text(DesktopStrings.banksPushSmsHint(), color = textMuted, style = MaterialTheme.typography.bodySmall)
    SettingsSwitchRow(DesktopStrings.bankPushToggle(), snapshot.bankImportPushEnabled) {
        onApplyJson(BankImportFlagsMutator.setPushEnabled(json, it), if (it) DesktopStrings.bankPushOn() else DesktopStrings.bankPushOff())
    }
    SettingsSwitchRow(DesktopStrings.bankSmsToggle(), snapshot.bankImportSmsEnabled) {
        onApplyJson(BankImportFlagsMutator.setSmsEnabled(json, it), if (it) DesktopStrings.bankSmsOn() else DesktopStrings.bankSmsOff())
    }
    Text(DesktopStrings.banksConfigureHint(), color = textMuted, style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        GlassGhostButton(onClick = { open.value = "profiles" }) { Text(DesktopStrings.configureBanks()) }
        GlassGhostButton(onClick = { open.value = "rules" }) { Text(DesktopStrings.fieldFillManage(snapshot.fieldFillRules.size)) }
        GlassGhostButton(onClick = { open.value = "templates" }) { Text(DesktopStrings.parseTemplatesManage(snapshot.parseTemplates.size)) }
    }
    // Setting open to null matches no branch of the when below, so no dialog is drawn. Any other
    // string would also draw nothing.
    val close = { open.value = null }
    when (open.value) {
        "profiles" -> BankProfilesDialog(snapshot, json, close, onApplyJson)
        "rules" -> FieldFillRulesDialog(snapshot, json, close, onApplyJson)
        "templates" -> ParseTemplatesDialog(snapshot, json, close, onApplyJson)
    }
}

/**
 * Keeps remembered copies of the auto-backup settings. After each write the value is read back
 * from DesktopAutoBackup, so the control shows what the store returns rather than what was
 * clicked.
 */
@Composable
private fun BackupBlock(session: LedgerSession, onStatus: (String) -> Unit) {
    val enabled = remember { mutableStateOf(DesktopAutoBackup.enabled()) }
    val period = remember { mutableStateOf(DesktopAutoBackup.period()) }
    val keep = remember { mutableStateOf(DesktopAutoBackup.keepCount()) }
    val folder = remember { mutableStateOf(DesktopAutoBackup.folder().toString()) }
    val photo = remember { mutableStateOf<java.io.File?>(null) }
    SettingsSwitchRow(DesktopStrings.t("Автоматические копии книги", "Automatic copies of the book"), enabled.value) {
        DesktopAutoBackup.setEnabled(it)
        enabled.value = DesktopAutoBackup.enabled()
    }
    // The labels Daily then Weekly are matched to Period.entries by index, so they must follow the
    // enum's declaration order.
    val periods = DesktopAutoBackup.Period.entries
    SettingsChoiceRow(
        DesktopStrings.t("Как часто", "How often"),
        listOf(DesktopStrings.t("Ежедневно", "Daily"), DesktopStrings.t("Еженедельно", "Weekly")),
        periods.indexOf(period.value),
    ) {
        DesktopAutoBackup.setPeriod(periods[it])
        period.value = DesktopAutoBackup.period()
    }
    // The choices are 3, 5, 7, 9, 11, 13 and 15. A stored 9 selects index (9 − 3) / 2 = 3, and
    // picking index 3 stores 3 + 3 * 2 = 9. An even stored count such as 8 falls to index 2, the
    // "7" option, through integer division.
    SettingsChoiceRow(DesktopStrings.t("Сколько хранить", "How many to keep"), (3..15 step 2).map { it.toString() }, (keep.value - 3) / 2) {
        DesktopAutoBackup.setKeepCount(3 + it * 2)
        keep.value = DesktopAutoBackup.keepCount()
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Typing only changes the local text. The folder is stored only on Save, and the field is
        // then refilled with the path as DesktopAutoBackup.folder() returns it.
        OutlinedTextField(folder.value, { folder.value = it }, Modifier.weight(1f), singleLine = true, label = { Text(DesktopStrings.t("Папка", "Folder")) })
        GlassFilledButton(onClick = {
            DesktopAutoBackup.setFolder(folder.value)
            folder.value = DesktopAutoBackup.folder().toString()
            onStatus(DesktopStrings.savedToast())
        }) { Text(DesktopStrings.save()) }
    }
    // This value is read on every recomposition rather than remembered. A value of 0 or less shows
    // a dash instead of a date.
    val last = DesktopAutoBackup.lastBackupMillis()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            DesktopStrings.t("Последняя копия: ", "Last copy: ") + if (last > 0) DesktopDateFormats.formatMillis(last) else "—",
            Modifier.weight(1f), color = textMuted,
        )
        GlassGhostButton(onClick = {
            runCatching {
                // The copy is written synchronously inside the click. The last argument is true
                // when the bundle was opened encrypted or the session has a non-empty password.
                // Any exception becomes an error status with its message.
                DesktopAutoBackup.writeNow(
                    session.backupJson, session.bundle.otherEntries, session.password,
                    session.bundle.wasEncrypted || session.password.isNotEmpty(),
                )
            }.onSuccess { onStatus(DesktopStrings.t("Копия сохранена", "Copy saved")) }
                .onFailure { onStatus(DesktopStrings.error() + ": " + it.message) }
        }) { Text(DesktopStrings.t("Сделать копию сейчас", "Back up now")) }
    }
    // The attachment photo size is chosen per photo in its preview; this opens it on a chosen image.
    GlassGhostButton(onClick = { photo.value = importFileChooser(DesktopStrings.t("Фото", "Photo"), false, "") }) {
        Text(DesktopStrings.t("Размер фото вложений…", "Attachment photo size…"))
    }
    // On confirm, the preview is closed first and a save chooser opens with the name the dialog
    // supplies. If the chooser returns null, nothing is written.
    photo.value?.let { f ->
        AttachmentCompressPreviewDialog(f.readBytes(), f.name, onDismiss = { photo.value = null }) { bytes, name ->
            photo.value = null
            importFileChooser(DesktopStrings.t("Сохранить фото", "Save photo"), true, name)?.writeBytes(bytes)
        }
    }
}

@Composable
private fun CloudBlock(session: LedgerSession) {
    // prefs is non-null only when the session has cloud prefs and isCloudConfigured accepts them.
    // An exception from that check counts as not configured, so the file-opened text is shown.
    val prefs = session.cloud?.takeIf { runCatching { CloudPrefsStore.isCloudConfigured(it) }.getOrDefault(false) }
    val help = remember { mutableStateOf(false) }
    // After the Dropbox tokens are cleared, this flag hides the sign-out button. prefs itself is
    // not re-read.
    val signedOut = remember { mutableStateOf(false) }
    if (prefs == null) {
        Text(DesktopStrings.t("Книга открыта из файла, облако не подключено", "The book is open from a file; no cloud is connected"), color = textMuted)
    } else {
        val where = when (prefs.provider) {
            CloudProvider.WEBDAV -> "WebDAV: " + prefs.serverUrl
            CloudProvider.DROPBOX -> "Dropbox"
            CloudProvider.FOLDER -> DesktopStrings.t("Папка: ", "Folder: ") + prefs.folderPath
        }
        Text(where)
        val status = CloudPrefsStore.lastSyncStatus()
        if (status.isNotBlank()) Text(status, color = textMuted)
        if (prefs.provider == CloudProvider.DROPBOX && !signedOut.value) {
            GlassGhostButton(onClick = { CloudPrefsStore.clearDropboxTokens(prefs); signedOut.value = true }) {
                Text(DesktopStrings.t("Выйти из Dropbox", "Sign out of Dropbox"))
            }
        }
    }
    GlassGhostButton(onClick = { help.value = true }) { Text(DesktopStrings.t("Справка по облаку", "Cloud help")) }
    if (help.value) {
        // For a book opened from a file there are no session prefs, so the stored prefs from
        // CloudPrefsStore.load() pick the help text. The second flag is true only for WebDAV whose
        // server URL passes DesktopWebDavConfig's host check.
        val p = prefs ?: CloudPrefsStore.load()
        CloudSyncHelpDialog(p.provider, p.provider == CloudProvider.WEBDAV && DesktopWebDavConfig.isYandexHost(p.serverUrl)) { help.value = false }
    }
}

/**
 * Shows the state of the stored Pro key, lets the user activate a typed key, and can forget the
 * stored one. until is recomputed on every recomposition, and any failure while reading or parsing
 * the pass gives null.
 */
@Composable
private fun ProKeyBlock() {
    val scope = rememberCoroutineScope()
    val key = remember { mutableStateOf(runCatching { DesktopKeyLicense.storedKey() }.getOrDefault("")) }
    val input = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val until = runCatching { DesktopKeyLicense.currentPassJson()?.let { DesktopPass.parse(it)?.proUntilMs } }.getOrNull()
    Text(DesktopStrings.proHint(), color = textMuted, style = MaterialTheme.typography.bodySmall)
    Text(
        when {
            key.value.isBlank() -> DesktopStrings.t("Ключ не введён", "No key entered")
            until != null -> DesktopStrings.t("Pro до ", "Pro until ") + DesktopDateFormats.formatMillis(until)
            else -> DesktopStrings.t("Ключ сохранён, не подтверждён", "Key stored, not confirmed")
        },
        color = if (until != null) accentGreen else accentOrange,
    )
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(input.value, { input.value = it }, Modifier.weight(1f), singleLine = true, label = { Text(DesktopStrings.t("Pro-ключ", "Pro key")) })
        // The button is disabled while busy or while the input is blank, so only one activation
        // can run from here at a time. After the IO call returns, busy is reset, the Ok or Error
        // outcome becomes the message, and the stored key is read back.
        GlassFilledButton(enabled = !busy.value && input.value.isNotBlank(), onClick = {
            busy.value = true
            scope.launch {
                val outcome = withContext(Dispatchers.IO) { DesktopKeyLicense.activate(input.value) }
                busy.value = false
                message.value = when (outcome) {
                    is DesktopKeyLicense.Outcome.Ok -> DesktopStrings.t("Pro подтверждён на этом ПК", "Pro confirmed on this PC")
                    is DesktopKeyLicense.Outcome.Error -> outcome.message
                }
                key.value = runCatching { DesktopKeyLicense.storedKey() }.getOrDefault("")
            }
        }) { Text(DesktopStrings.t("Активировать", "Activate")) }
        // Forgetting clears the local key copy directly, without reading the store again. until is
        // recomputed on the next recomposition.
        if (key.value.isNotBlank()) GlassGhostButton(onClick = {
            DesktopKeyLicense.forget()
            key.value = ""
            message.value = DesktopStrings.t("Ключ забыт", "Key forgotten")
        }) { Text(DesktopStrings.t("Забыть ключ", "Forget key")) }
    }
    if (message.value.isNotEmpty()) Text(message.value, color = textMuted)
}

/**
 * Shows the installed version, an update banner, a manual update check and fixed site links. The
 * background lookup runs once per entry into composition because LaunchedEffect is keyed on Unit.
 * A failed lookup, or a release without metaHasDesktop, leaves no banner.
 */
@Composable
private fun AboutBlock() {
    val scope = rememberCoroutineScope()
    val release = remember { mutableStateOf<DesktopSiteRelease?>(null) }
    val checked = remember { mutableStateOf("") }
    // A newer release that was not dismissed shows its banner on its own.
    LaunchedEffect(Unit) { release.value = withContext(Dispatchers.IO) { runCatching { DesktopSiteUpdate.fetchNewerRelease() }.getOrNull() }?.takeIf { it.metaHasDesktop } }
    Text(DesktopStrings.version() + ": " + DESKTOP_APP_VERSION)
    release.value?.let { r ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MaterialSymbol("warning", 16.dp)
            Text(DesktopStrings.t("Доступна версия ${r.versionName}", "Version ${r.versionName} is available"), Modifier.weight(1f), color = accentGreen)
            GlassTextButton(onClick = { openLink(r.downloadUrl) }) { Text(DesktopStrings.t("Скачать", "Download")) }
            // dismiss records this versionCode through DesktopSiteUpdate, and clearing release
            // hides the banner at once.
            GlassTextButton(onClick = { DesktopSiteUpdate.dismiss(r.versionCode); release.value = null }) { Text(DesktopStrings.close()) }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        GlassGhostButton(onClick = {
            scope.launch {
                // fetchRelease answers null when the site cannot be read, which is told apart from
                // a release that is not newer.
                val fetched = withContext(Dispatchers.IO) { DesktopSiteUpdate.fetchRelease() }
                // With ignoreDismissed = true, the manual check shows even a dismissed newer
                // release. checked becomes the error text when the fetch returns null, or "latest"
                // when no newer desktop release exists. It stays empty when the banner appears,
                // because the banner already says it.
                release.value = fetched?.let { DesktopSiteUpdate.newerOrNull(it, ignoreDismissed = true) }?.takeIf { it.metaHasDesktop }
                checked.value = if (fetched == null) DesktopStrings.error()
                else if (release.value == null) DesktopStrings.t("Установлена последняя версия", "You have the latest version") else ""
            }
        }) { Text(DesktopStrings.checkUpdate()) }
        if (checked.value.isNotEmpty()) Text(checked.value, color = textMuted)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        GlassTextButton(onClick = { openLink("https://finance-app.example/") }) { Text(DesktopStrings.openWebsite()) }
        GlassTextButton(onClick = { openLink("https://finance-app.example/privacy") }) { Text(DesktopStrings.privacy()) }
        GlassTextButton(onClick = { openLink("https://finance-app.example/terms") }) { Text(DesktopStrings.terms()) }
        GlassTextButton(onClick = { openLink("mailto:support@finance-app.example") }) { Text(DesktopStrings.reportBug()) }
    }
}

/** Opens [url] in the system browser or mail client, where there is one. */
private fun openLink(url: String) {
    // Nothing happens when Desktop is unsupported. Any exception, such as a malformed URI or a
    // missing handler, is swallowed, so the click simply has no effect.
    runCatching { if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(URI(url)) }
}
