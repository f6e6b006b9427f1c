/*
 * Starts the desktop app and runs its onboarding screen, which opens a ledger book from a local
 * archive or from a cloud copy. `main` takes a single-instance lock on the data folder, starts a
 * background licence refresh and then hands control to Compose. `OnboardingScreen` owns every
 * `MutableState` holder and passes the same holders into the cloud and local sections and the
 * suspend flows, so whatever a flow writes shows up on this screen. The `busy`, `status`,
 * `lockedInfo`/`lockedReopen`, `oauthSession` and `certPrompt` states are what the progress line,
 * status text, locked-book card and the two dialogs read. Every archive open goes through
 * `applyOpenResult`, which either hands an unlocked session on, keeps a retry for a locked book,
 * or shows a failure message.
 */
package com.alsafen.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.application
import com.alsafen.desktop.cloud.CloudConnectionPrefs
import com.alsafen.desktop.cloud.CloudPrefsStore
import com.alsafen.desktop.cloud.CloudProgressListener
import com.alsafen.desktop.cloud.CloudProvider
import com.alsafen.desktop.cloud.DesktopBookCache
import com.alsafen.desktop.cloud.DesktopCertPins
import com.alsafen.desktop.cloud.DesktopDropboxOAuth
import com.alsafen.desktop.cloud.DesktopStartupSync
import com.alsafen.desktop.cloud.DesktopWebDavClient
import com.alsafen.desktop.cloud.DesktopWebDavConfig
import com.alsafen.desktop.cloud.StartupAction
import com.alsafen.desktop.cloud.UntrustedCertException
import com.alsafen.desktop.cloud.builtInProperty
import com.alsafen.desktop.cloud.localPropertiesCandidates
import com.alsafen.desktop.cloud.loadDropboxAppKeyFromLocalProperties
import com.alsafen.desktop.cloud.sanitizeDropboxAppKey
import com.alsafen.desktop.ledger.LedgerSnapshotParser
import com.alsafen.desktop.license.DesktopKeyLicense
import com.alsafen.desktop.license.DesktopPassCache
import com.alsafen.desktop.platform.DesktopInstanceLock
import com.alsafen.desktop.platform.DesktopPaths
import com.alsafen.desktop.sync.OpenSyncResult
import com.alsafen.desktop.sync.SyncArchiveOpener
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.textMuted
import com.alsafen.desktop.ui.BusyState
import com.alsafen.desktop.ui.CloudSyncHelpDialog
import com.alsafen.desktop.ui.GlassCard
import com.alsafen.desktop.ui.GlassDialogFooter
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Order matters here: the lock is taken before anything else runs, so a second process stops
 * before it touches the data folder. The licence refresh runs on a daemon thread, so it never
 * keeps the process alive. Any failure in that refresh is swallowed by `runCatching`.
 */
fun main() {
    // One copy per data folder: a second start says so and stops.
    if (!DesktopInstanceLock.acquire(DesktopPaths.dataDir())) {
        // The dialog has a null parent, so it is centred on the screen. The `return` after it ends
        // `main` without ever creating the Compose application.
        JOptionPane.showMessageDialog(
            null,
            tr("Alsafen уже запущен.", "Alsafen is already running."),
            "Alsafen",
            JOptionPane.INFORMATION_MESSAGE,
        )
        return
    }
    // A stored PC Pro key renews its pass in the background when it is due.
    Thread { runCatching { DesktopKeyLicense.refreshIfNeeded() } }.apply { isDaemon = true }.start()
    application { MainApplicationContent(this) }
}

/** DESKTOP_PASS_PUBLIC_KEY_B64, read like the Dropbox app key: the built-in properties first, then local.properties. */
internal fun loadDesktopPassPublicKey(): String {
    val key = "DESKTOP_PASS_PUBLIC_KEY_B64"
    // The built-in value wins whenever it is non-blank after trimming. Otherwise each
    // `local.properties` candidate is tried in order, and the first non-blank value is returned.
    // When no source has one, the result is the empty string.
    val builtIn = builtInProperty(key).trim()
    if (builtIn.isNotEmpty()) return builtIn
    for (p in localPropertiesCandidates()) {
        // Missing paths and directories are skipped before any attempt to open them.
        if (!Files.isRegularFile(p)) continue
        // Each file is loaded into a fresh `Properties`. An I/O error or a malformed file becomes
        // null through `runCatching` and then empty, so a bad file simply falls through to the
        // next candidate.
        val v = runCatching { p.toFile().inputStream().use { Properties().apply { load(it) } }.getProperty(key) }
            .getOrNull().orEmpty().trim()
        if (v.isNotEmpty()) return v
    }
    return ""
}

/** Onboarding: the cloud card, the local-file card, status, progress and, for a locked book, the Pro-key entry. */
@Composable
internal fun OnboardingScreen(publicKey: String, onSessionCreated: (LedgerSession) -> Unit) {
    // The stored prefs are loaded once per composition, and every field below is seeded from them.
    // Edits stay in memory until `cloudConnectFlow` or `dropboxAuthFlow` saves a fresh set of
    // prefs.
    val saved = remember { CloudPrefsStore.load() }
    val showCloudHelp = remember { mutableStateOf(false) }
    val provider = remember { mutableStateOf(saved.provider) }
    val serverUrl = remember { mutableStateOf(saved.serverUrl) }
    val username = remember { mutableStateOf(saved.username) }
    val cloudPassword = remember { mutableStateOf(saved.cloudPassword) }
    val archivePassword = remember { mutableStateOf(saved.archivePassword) }
    val yandexClientId = remember { mutableStateOf(saved.yandexClientId) }
    val dropboxAccess = remember { mutableStateOf(saved.dropboxAccessToken) }
    val dropboxRefresh = remember { mutableStateOf(saved.dropboxRefreshToken) }
    val dropboxAppKey = remember { mutableStateOf(saved.dropboxAppKey) }
    val dropboxExpires = remember { mutableStateOf(saved.dropboxExpiresAtMillis) }
    val folderPath = remember { mutableStateOf(saved.folderPath) }
    val scope = rememberCoroutineScope()
    // While non-null, this shows the message and a progress bar. Each flow sets it at the start
    // and clears it in a `finally` block.
    val busy = remember { mutableStateOf<BusyState?>(null) }
    // `authorizeInteractive` fills this through its `onSession` callback, and while it is non-null
    // the sign-in dialog is shown. `dropboxAuthFlow` clears it on every exit path.
    val oauthSession = remember { mutableStateOf<DesktopDropboxOAuth.Session?>(null) }
    val oauthJob = remember { mutableStateOf<Job?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    // Non-null while a server certificate waits for the user's decision, and it drives
    // `CertificateTrustDialog`.
    val certPrompt = remember { mutableStateOf<UntrustedCertException?>(null) }
    // `applyOpenResult` sets these two together when a book is locked: the reason text and a
    // closure that repeats the same open. Both are cleared when a book unlocks.
    val lockedInfo = remember { mutableStateOf<String?>(null) }
    val lockedReopen = remember { mutableStateOf<(() -> Unit)?>(null) }
    // The cached book is the one to reopen after leaving it.
    val localPath = remember { mutableStateOf(if (DesktopBookCache.exists()) DesktopBookCache.path().toString() else "") }
    val proKeyInput = remember { mutableStateOf("") }
    // `proKeyBusy` disables Confirm while a key check is running. `proKeyMsg` holds the error text
    // shown under the key field.
    val proKeyBusy = remember { mutableStateOf(false) }
    val proKeyMsg = remember { mutableStateOf("") }

    // The scroll sits on the outer box, so the column, capped at 640 dp, can grow taller than the
    // window.
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = 640.dp).fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Alsafen", color = accentGreen, style = MaterialTheme.typography.headlineMedium)
            busy.value?.let { b ->
                Text(b.message, color = textMuted)
                // A null fraction shows an indeterminate bar. A value such as 0.4 fills 40% of the
                // bar through the `progress` lambda.
                val f = b.fraction
                if (f != null) LinearProgressIndicator(progress = { f }, modifier = Modifier.fillMaxWidth())
                else LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // A blank status is treated the same as none, so no empty text row is drawn.
            status.value?.takeIf { it.isNotBlank() }?.let { Text(it) }
            // This card exists only while `lockedInfo` holds a reason.
            lockedInfo.value?.let { reason ->
                GlassCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(tr("Книга заблокирована", "Book is locked"), style = MaterialTheme.typography.titleMedium)
                        Text(reason, color = textMuted)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                value = proKeyInput.value,
                                onValueChange = { proKeyInput.value = it },
                                modifier = Modifier.weight(1f),
                                label = { Text(tr("Ключ Pro (GLS-…)", "Pro key (GLS-…)")) },
                                singleLine = true,
                            )
                            // `proKeyBusy` is set synchronously in the click handler, before the
                            // coroutine starts, so a second click cannot launch a second check.
                            Button(
                                onClick = {
                                    proKeyBusy.value = true
                                    scope.launch {
                                        // `confirmProKey` is given the same holders this card and
                                        // the status line read, so its outcome appears directly on
                                        // this screen.
                                        confirmProKey(proKeyInput, proKeyBusy, proKeyMsg, lockedInfo, status, lockedReopen)
                                    }
                                },
                                enabled = !proKeyBusy.value && proKeyInput.value.isNotBlank(),
                            ) { Text(tr("Подтвердить", "Confirm")) }
                        }
                        if (proKeyMsg.value.isNotBlank()) Text(proKeyMsg.value, color = MaterialTheme.colorScheme.error)
                    }
                }
            }
            GlassCard(Modifier.fillMaxWidth()) {
                // The cloud section gets the state holders themselves, not their values, so its
                // writes update this screen.
                OnboardingCloudSection(
                    showCloudHelp, provider, folderPath, saved, dropboxAppKey, scope, busy, oauthSession, oauthJob,
                    status, dropboxAccess, dropboxRefresh, dropboxExpires, serverUrl, username, cloudPassword,
                    archivePassword, yandexClientId, publicKey, onSessionCreated, certPrompt, lockedInfo, lockedReopen,
                ).Content()
            }
            GlassCard(Modifier.fillMaxWidth()) {
                // The local section is built from the same holders and then called directly
                // through `()`.
                OnboardingLocalFileSection(
                    localPath, publicKey, onSessionCreated, busy, status, provider, serverUrl, username, cloudPassword,
                    archivePassword, yandexClientId, dropboxAccess, dropboxRefresh, dropboxAppKey, dropboxExpires,
                    folderPath, lockedInfo, lockedReopen,
                )()
            }
        }
    }
    if (showCloudHelp.value) {
        // The help dialog is told whether the entered server address is a Yandex host. Closing it
        // clears the flag.
        CloudSyncHelpDialog(provider.value, DesktopWebDavConfig.isYandexHost(serverUrl.value)) { showCloudHelp.value = false }
    }
    // The sign-in dialog stays up exactly as long as a Dropbox sign-in session is stored.
    oauthSession.value?.let { session -> DropboxSignInDialog(session) }
    // Dismissing only clears the prompt. Trusting clears it, pins the fingerprint for that host
    // when one exists, and then reruns `cloudConnectFlow` with the current fields so the
    // connection test repeats with the pin in place.
    certPrompt.value?.let { e ->
        CertificateTrustDialog(e, onDismiss = { certPrompt.value = null }) {
            certPrompt.value = null
            e.sha256?.let { DesktopCertPins.pin(e.host, it) }
            scope.launch {
                cloudConnectFlow(
                    provider, serverUrl, username, cloudPassword, archivePassword, yandexClientId, dropboxAccess,
                    dropboxRefresh, dropboxAppKey, dropboxExpires, folderPath, busy, certPrompt, status,
                )
            }
        }
    }
    // Once per run: with a cached book and a cloud set up, the start opens the cache, downloads or goes offline.
    LaunchedEffect(Unit) {
        // The flag is read and set before the first suspension, so coming back to this screen
        // later in the run skips the automatic start.
        if (StartupFlags.startupChecked) return@LaunchedEffect
        StartupFlags.startupChecked = true
        // Without a cached book, or without a configured cloud, nothing happens automatically and
        // the user chooses from the cards.
        if (!DesktopBookCache.exists() || !CloudPrefsStore.isCloudConfigured(saved)) return@LaunchedEffect
        busy.value = BusyState(tr("Проверка облака…", "Checking the cloud…"))
        // `remoteMeta` runs on the IO dispatcher inside `runCatching`. A network error therefore
        // reaches `startupAction` as a failed `Result` instead of being thrown here.
        val remote = withContext(Dispatchers.IO) { runCatching { saved.client().remoteMeta() } }
        busy.value = null
        // `hasCache` and `cloudConfigured` are passed as true because the guard above already
        // checked both. Pending edits are judged from the last local edit time against the last
        // sync time.
        val action = DesktopStartupSync.startupAction(
            hasCache = true,
            cloudConfigured = true,
            remote = remote,
            cacheRev = CloudPrefsStore.cacheRemoteRev(),
            cacheMod = CloudPrefsStore.cacheRemoteMod(),
            pendingEdits = DesktopStartupSync.pendingUpload(false, CloudPrefsStore.localEditMillis(), CloudPrefsStore.lastSyncMillis()),
        )
        // This opens the cached archive with the saved archive password. Its `onOpened` does
        // nothing, because the cache already is the local copy.
        val openCache = { onOpen: (LedgerSession) -> Unit ->
            openFromFile(publicKey, onOpen, status, lockedInfo, lockedReopen, DesktopBookCache.path(), saved.archivePassword, saved) {}
        }
        when (action) {
            StartupAction.ONBOARDING -> Unit
            StartupAction.OPEN_CACHE -> openCache(onSessionCreated)
            // The auto-sync flag is raised before the open, so it is already set when the session
            // arrives.
            StartupAction.OPEN_CACHE_THEN_SYNC -> {
                StartupFlags.autoSyncAfterOpen = true
                openCache(onSessionCreated)
            }
            // When the cloud is unreachable, the session is copied with an offline notice in
            // `cloudStatus` before it is handed on.
            StartupAction.OPEN_CACHE_OFFLINE -> openCache { s ->
                onSessionCreated(s.copy(cloudStatus = tr("Облако недоступно — открыта локальная копия", "Cloud unreachable — the local copy is open")))
            }
            StartupAction.DOWNLOAD ->
                downloadAndOpen(scope, busy, publicKey, onSessionCreated, status, lockedInfo, lockedReopen, saved)
        }
    }
}

/** While the browser sign-in runs: its link, a field for the redirect address pasted by hand, and Cancel. */
@Composable
private fun DropboxSignInDialog(session: DesktopDropboxOAuth.Session) {
    // Keyed on the session, so each new sign-in starts with an empty field and no error.
    val pasted = remember(session) { mutableStateOf("") }
    val error = remember(session) { mutableStateOf("") }
    OnboardingDialog(
        title = tr("Вход в Dropbox", "Dropbox sign-in"),
        text = tr(
            "Разрешите доступ в браузере. Если страница не открылась, откройте ссылку:",
            "Allow access in the browser. If the page did not open, open this link:",
        ),
        detail = session.authUrl,
        onDismiss = {},
        onCancel = { session.cancel() },
        body = {
            OutlinedTextField(
                value = pasted.value,
                onValueChange = { pasted.value = it; error.value = "" },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("Адрес страницы после «Разрешить» или код", "Address of the page after «Allow», or the code")) },
                singleLine = true,
            )
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
        },
    ) {
        // `submitManual` returning false means the pasted text was not accepted; typing again
        // clears the error. The dialog's `onDismiss` does nothing, so only Cancel ends the
        // sign-in.
        Button(onClick = {
            if (!session.submitManual(pasted.value)) error.value = tr("Адрес не распознан", "Address not recognised")
        }, enabled = pasted.value.isNotBlank()) { Text(tr("Продолжить", "Continue")) }
    }
}

/** The server's certificate is not trusted: its fingerprint, and trusting it pins it for this host. */
@Composable
private fun CertificateTrustDialog(e: UntrustedCertException, onDismiss: () -> Unit, onTrust: () -> Unit) {
    // Cancel and an outside click both just clear the prompt. Trust is disabled when no SHA-256
    // fingerprint is known, so a trust action always has a fingerprint to pin.
    OnboardingDialog(
        title = tr("Недоверенный сертификат", "Untrusted certificate"),
        text = tr(
            "Сертификат сервера ${e.host} не подтверждён. Доверяйте ему, только если отпечаток совпадает с сертификатом вашего сервера.",
            "The certificate of ${e.host} is not verified. Trust it only if the fingerprint matches your server's certificate.",
        ),
        detail = "SHA-256: ${e.sha256 ?: "?"}",
        onDismiss = onDismiss,
        onCancel = onDismiss,
    ) {
        Button(onClick = onTrust, enabled = e.sha256 != null) { Text(tr("Доверять", "Trust")) }
    }
}

/**
 * Shared dialog layout: a title, muted explanation text, a selectable detail line so a link or
 * fingerprint can be copied, an optional body, and a footer with Cancel plus the caller's primary
 * buttons.
 */
@Composable
private fun OnboardingDialog(
    title: String,
    text: String,
    detail: String,
    onDismiss: () -> Unit,
    onCancel: () -> Unit,
    body: @Composable () -> Unit = {},
    primary: @Composable RowScope.() -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        // The card width is capped at 560 dp.
        GlassCard(Modifier.widthIn(max = 560.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(text, color = textMuted)
                SelectionContainer { Text(detail, style = MaterialTheme.typography.bodySmall) }
                body()
                GlassDialogFooter(onCancel = onCancel, primary = primary)
            }
        }
    }
}

/** The eleven onboarding fields as the prefs the cloud code stores and connects with. */
internal fun onboardingPrefs(
    provider: CloudProvider,
    serverUrl: String,
    username: String,
    cloudPassword: String,
    archivePassword: String,
    yandexClientId: String,
    dropboxAccess: String,
    dropboxRefresh: String,
    dropboxAppKey: String,
    dropboxExpiresAt: Long,
    folderPath: String,
): CloudConnectionPrefs = CloudConnectionPrefs(
    provider = provider,
    serverUrl = serverUrl.trim(),
    username = username.trim(),
    cloudPassword = cloudPassword,
    archivePassword = archivePassword,
    yandexClientId = yandexClientId,
    dropboxAccessToken = dropboxAccess.trim(),
    dropboxRefreshToken = dropboxRefresh.trim(),
    dropboxAppKey = dropboxAppKey,
    dropboxExpiresAtMillis = dropboxExpiresAt,
    folderPath = folderPath.trim(),
)

/**
 * Reads the current value of each holder, so the returned prefs are a snapshot that later edits do
 * not change. `onboardingPrefs` trims the server URL, username, tokens and folder, but keeps the
 * passwords, client id and app key exactly as typed.
 */
internal fun buildPrefs(
    provider: MutableState<CloudProvider>,
    serverUrl: MutableState<String>,
    username: MutableState<String>,
    cloudPassword: MutableState<String>,
    archivePassword: MutableState<String>,
    yandexClientId: MutableState<String>,
    dropboxAccess: MutableState<String>,
    dropboxRefresh: MutableState<String>,
    dropboxAppKey: MutableState<String>,
    dropboxExpires: MutableState<Long>,
    folderPath: MutableState<String>,
): CloudConnectionPrefs = onboardingPrefs(
    provider.value, serverUrl.value, username.value, cloudPassword.value, archivePassword.value, yandexClientId.value,
    dropboxAccess.value, dropboxRefresh.value, dropboxAppKey.value, dropboxExpires.value, folderPath.value,
)

/** Transfer progress into the busy line. */
internal fun progressListener(busy: MutableState<BusyState?>): CloudProgressListener =
    CloudProgressListener { phase, fraction -> busy.value = BusyState(phase, fraction) }

/** The PC key's pass first, then the last phone pass that verified here. */
internal fun offlineFallbackPassJson(): String? =
    runCatching { DesktopKeyLicense.currentPassJson() }.getOrNull()
        ?: runCatching { DesktopPassCache.currentPassJson() }.getOrNull()

internal fun rememberVerifiedPass(result: OpenSyncResult.Unlocked) {
    // A failure to store the pass is ignored, and the book still opens.
    runCatching { DesktopPassCache.remember(result.pass.toJsonString()) }
}

/**
 * The key text is passed exactly as entered; no trimming happens here.
 */
internal fun validateProKey(proKeyInput: MutableState<String>): DesktopKeyLicense.Outcome =
    DesktopKeyLicense.activate(proKeyInput.value)

/** A session for an unlocked archive: the book parsed, due scheduled transactions put in. */
internal fun unlockedSession(
    result: OpenSyncResult.Unlocked,
    sourcePath: Path?,
    password: String,
    prefs: CloudConnectionPrefs?,
): LedgerSession {
    val bundle = result.bundle
    // The snapshot is parsed from the backup JSON together with the bundle's other entries. An
    // archive warning becomes the session's status message.
    val opened = LedgerSession(
        sourcePath = sourcePath,
        password = password,
        pass = result.pass,
        bundle = bundle,
        backupJson = bundle.backupJson,
        snapshot = LedgerSnapshotParser.parse(bundle.backupJson, bundle.otherEntries),
        cloud = prefs,
        statusMessage = result.warning.orEmpty(),
    )
    // When `syncedBackupJson` returns the same string, the opened session is returned unchanged.
    // Otherwise the snapshot is parsed again from the new JSON and the session is marked dirty, so
    // the changed book counts as unsaved.
    val synced = syncedBackupJson(opened)
    if (synced == opened.backupJson) return opened
    return opened.copy(backupJson = synced, snapshot = LedgerSnapshotParser.parse(synced, bundle.otherEntries), dirty = true)
}

/** Unlocked: the session goes on; Locked: the reason and a way to retry; Failed: the message. */
private fun applyOpenResult(
    result: OpenSyncResult,
    sourcePath: Path?,
    password: String,
    prefs: CloudConnectionPrefs,
    onUnlocked: (LedgerSession) -> Unit,
    status: MutableState<String?>,
    lockedInfo: MutableState<String?>,
    lockedReopen: MutableState<(() -> Unit)?>,
    reopen: () -> Unit,
    onOpened: () -> Unit,
) {
    // Building the session can throw. Its message then goes to `status` and the function returns
    // before `onOpened`, so no cache replacement or transfer record happens. On success the order
    // is: remember the pass, run `onOpened`, clear the lock state, and only then hand the session
    // on.
    when (result) {
        is OpenSyncResult.Unlocked -> {
            val session = runCatching { unlockedSession(result, sourcePath, password, prefs) }
                .getOrElse { e -> status.value = e.message ?: e.toString(); return }
            rememberVerifiedPass(result)
            onOpened()
            lockedInfo.value = null
            lockedReopen.value = null
            onUnlocked(session)
        }
        is OpenSyncResult.Locked -> {
            lockedInfo.value = result.reason
            lockedReopen.value = reopen
        }
        is OpenSyncResult.Failed -> status.value = result.message
    }
}

/** Opens a local archive through the pass check; [onOpened] runs once it unlocks. */
internal fun openFromFile(
    publicKey: String,
    onUnlocked: (LedgerSession) -> Unit,
    status: MutableState<String?>,
    lockedInfo: MutableState<String?>,
    lockedReopen: MutableState<(() -> Unit)?>,
    path: Path,
    archivePassword: String,
    prefs: CloudConnectionPrefs,
    onOpened: () -> Unit,
) {
    // The status is cleared first. The archive is opened on the calling thread, not on a
    // background dispatcher.
    status.value = null
    val result = SyncArchiveOpener.open(path, archivePassword, publicKey)
    // The retry closure calls this function again with the same arguments, so a retry after
    // entering a key reopens the same path with the same password.
    applyOpenResult(result, path, archivePassword, prefs, onUnlocked, status, lockedInfo, lockedReopen, reopen = {
        openFromFile(publicKey, onUnlocked, status, lockedInfo, lockedReopen, path, archivePassword, prefs, onOpened)
    }, onOpened = onOpened)
}

/** Downloads the cloud archive and opens it; the cache takes the copy and the transfer is recorded. */
internal fun downloadAndOpen(
    scope: CoroutineScope,
    busyState: MutableState<BusyState?>,
    publicKey: String,
    onUnlocked: (LedgerSession) -> Unit,
    statusState: MutableState<String?>,
    lockedInfoState: MutableState<String?>,
    lockedReopenState: MutableState<(() -> Unit)?>,
    currentPrefs: CloudConnectionPrefs,
) {
    // The status is cleared and the busy state set before the coroutine starts, so the progress
    // line appears immediately.
    statusState.value = null
    busyState.value = BusyState(tr("Загрузка из облака…", "Downloading from the cloud…"))
    scope.launch {
        try {
            // The download runs on the IO dispatcher and yields a temp file and the remote
            // metadata. An untrusted certificate only asks the user to press Unlock, because the
            // trust dialog is raised by `cloudConnectFlow`.
            val (tmp, meta) = withContext(Dispatchers.IO) { downloadSyncResult(currentPrefs, busyState) }
                .getOrElse { e ->
                    statusState.value = if (e is UntrustedCertException) {
                        tr("Сертификат сервера не доверен: нажмите «Разблокировать»", "Server certificate is not trusted: press Unlock")
                    } else {
                        e.message ?: e.toString()
                    }
                    return@launch
                }
            // The inner `try` ensures the temp file is deleted after the open attempt, whatever
            // its result.
            try {
                val result = withContext(Dispatchers.IO) {
                    // The offline fallback pass, either the PC key's pass or the cached phone
                    // pass, is offered to the pass check alongside the archive.
                    SyncArchiveOpener.open(tmp.toPath(), currentPrefs.archivePassword, publicKey, offlineFallbackPassJson())
                }
                // The session's source path is the cache path, not the temp file, since the temp
                // file is deleted right after. On unlock the cache is replaced from the temp file,
                // with the result of that replacement ignored. The transfer is then recorded with
                // the remote modified time, or the current time when there is no metadata.
                applyOpenResult(
                    result, DesktopBookCache.path(), currentPrefs.archivePassword, currentPrefs, onUnlocked,
                    statusState, lockedInfoState, lockedReopenState,
                    reopen = {
                        downloadAndOpen(scope, busyState, publicKey, onUnlocked, statusState, lockedInfoState, lockedReopenState, currentPrefs)
                    },
                    onOpened = {
                        runCatching { DesktopBookCache.replaceFrom(tmp, meta, false) }
                        CloudPrefsStore.markTransfer(
                            "download", meta?.modifiedMillis ?: System.currentTimeMillis(),
                            tr("Загружено из облака", "Downloaded from the cloud"), meta?.rev,
                        )
                    },
                )
            } finally {
                tmp.delete()
            }
        } finally {
            // This outer `finally` clears the busy line on every path, including the early return
            // after a failed download.
            busyState.value = null
        }
    }
}

/** Signs in to Dropbox in the browser; the tokens fill the fields and the settings are saved. */
internal suspend fun dropboxAuthFlow(
    statusState: MutableState<String?>,
    busyState: MutableState<BusyState?>,
    dropboxAppKeyState: MutableState<String>,
    oauthSessionState: MutableState<DesktopDropboxOAuth.Session?>,
    dropboxAccessState: MutableState<String>,
    dropboxRefreshState: MutableState<String>,
    dropboxExpiresState: MutableState<Long>,
    providerState: MutableState<CloudProvider>,
    serverUrlState: MutableState<String>,
    usernameState: MutableState<String>,
    cloudPasswordState: MutableState<String>,
    archivePasswordState: MutableState<String>,
    yandexClientIdState: MutableState<String>,
    folderPathState: MutableState<String>,
) {
    statusState.value = null
    busyState.value = BusyState(tr("Подключение к Dropbox…", "Connecting to Dropbox…"))
    try {
        // The app key typed in the field is sanitized first. When it comes out blank, the key is
        // taken from `local.properties` instead.
        val appKey = sanitizeDropboxAppKey(dropboxAppKeyState.value).ifBlank { loadDropboxAppKeyFromLocalProperties() }
        // While the browser sign-in waits, the `onSession` callback stores the session so the
        // sign-in dialog appears. A failure puts its message in the status and returns, and the
        // `finally` below still runs.
        val tokens = withContext(Dispatchers.IO) {
            DesktopDropboxOAuth.authorizeInteractive(appKey, onSession = { oauthSessionState.value = it })
        }.getOrElse { e ->
            statusState.value = e.message ?: e.toString()
            return
        }
        // Current fields are combined with the new tokens and app key. The results are then
        // written back into the fields so the form shows them, and saved.
        val prefs = buildPrefs(
            providerState, serverUrlState, usernameState, cloudPasswordState, archivePasswordState, yandexClientIdState,
            dropboxAccessState, dropboxRefreshState, dropboxAppKeyState, dropboxExpiresState, folderPathState,
        ).withDropboxTokens(tokens, appKey)
        providerState.value = prefs.provider
        dropboxAccessState.value = prefs.dropboxAccessToken
        dropboxRefreshState.value = prefs.dropboxRefreshToken
        dropboxExpiresState.value = prefs.dropboxExpiresAtMillis
        dropboxAppKeyState.value = prefs.dropboxAppKey
        CloudPrefsStore.save(prefs)
        statusState.value = tr("Dropbox подключён", "Dropbox connected")
    } finally {
        // The busy line and the stored session are cleared on success, failure or cancel, which
        // also closes the sign-in dialog.
        busyState.value = null
        oauthSessionState.value = null
    }
}

/** Unlock: saves the settings and tests the connection; an untrusted certificate asks to be trusted. */
internal suspend fun cloudConnectFlow(
    providerState: MutableState<CloudProvider>,
    serverUrlState: MutableState<String>,
    usernameState: MutableState<String>,
    cloudPasswordState: MutableState<String>,
    archivePasswordState: MutableState<String>,
    yandexClientIdState: MutableState<String>,
    dropboxAccessState: MutableState<String>,
    dropboxRefreshState: MutableState<String>,
    dropboxAppKeyState: MutableState<String>,
    dropboxExpiresState: MutableState<Long>,
    folderPathState: MutableState<String>,
    busyState: MutableState<BusyState?>,
    certPromptState: MutableState<UntrustedCertException?>,
    statusState: MutableState<String?>,
) {
    // The prefs are taken from the fields before the status and busy state change, so edits made
    // during the test do not affect it.
    val prefs = buildPrefs(
        providerState, serverUrlState, usernameState, cloudPasswordState, archivePasswordState, yandexClientIdState,
        dropboxAccessState, dropboxRefreshState, dropboxAppKeyState, dropboxExpiresState, folderPathState,
    )
    statusState.value = null
    busyState.value = BusyState(tr("Проверка подключения…", "Checking the connection…"))
    try {
        // The prefs are saved before the test, so the settings persist even when the connection
        // fails. `getOrThrow` turns a failed test result into an exception for the surrounding
        // `runCatching`, and `also` keeps the client as the success value.
        val tested = withContext(Dispatchers.IO) {
            runCatching {
                CloudPrefsStore.save(prefs)
                prefs.client().also { it.testConnection(progressListener(busyState)).getOrThrow() }
            }
        }
        tested.onSuccess { client ->
            val created = (client as? DesktopWebDavClient)?.createdFolder == true
            statusState.value = if (created) {
                tr("Подключено. Папка в облаке создана.", "Connected. The cloud folder was created.")
            } else {
                tr("Подключено", "Connected")
            }
        }.onFailure { e ->
            if (e is UntrustedCertException) certPromptState.value = e else statusState.value = e.message ?: e.toString()
        }
    } finally {
        busyState.value = null
    }
}

/** A .zip chosen in the system dialog; null when cancelled. */
internal fun pickZipFile(save: Boolean): Path? {
    // The filter only offers `.zip` files in the list.
    val chooser = JFileChooser().apply { fileFilter = FileNameExtensionFilter("Alsafen sync (*.zip)", "zip") }
    val answer = if (save) chooser.showSaveDialog(null) else chooser.showOpenDialog(null)
    // Anything other than Approve, such as Cancel or a dialog error, yields null.
    return if (answer == JFileChooser.APPROVE_OPTION) chooser.selectedFile?.toPath() else null
}

/** A folder chosen in the system dialog, starting at [initial]; null when cancelled. */
internal fun pickSyncFolder(initial: String): Path? {
    // A blank initial path, or one that is not an existing directory, becomes a null start, so the
    // chooser opens at its default directory.
    val start = initial.trim().takeIf { it.isNotEmpty() }?.let { File(it) }?.takeIf { it.isDirectory }
    // Only directories can be selected in this chooser.
    val chooser = JFileChooser(start).apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY }
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile?.toPath() else null
}
