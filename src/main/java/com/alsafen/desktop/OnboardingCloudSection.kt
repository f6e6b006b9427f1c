/*
 * Draws the cloud-connection step of onboarding as a Compose form: a provider switch, the fields
 * for the chosen provider, the vault password and the action buttons. The form keeps no values of
 * its own. Every input reads and writes a MutableState passed in by the caller, so edits are
 * shared with the surrounding screen and trigger recomposition there. The buttons pass those
 * states, or a snapshot of them made by onboardingPrefs, to dropboxAuthFlow, cloudConnectFlow and
 * downloadAndOpen, which run in the caller's CoroutineScope. The sign-in, Unlock and Open buttons
 * are enabled only while busyState is null.
 */
package com.alsafen.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.alsafen.desktop.cloud.CloudConnectionPrefs
import com.alsafen.desktop.cloud.CloudPrefsStore
import com.alsafen.desktop.cloud.CloudProvider
import com.alsafen.desktop.cloud.DesktopDropboxOAuth
import com.alsafen.desktop.cloud.DesktopWebDavConfig
import com.alsafen.desktop.cloud.UntrustedCertException
import com.alsafen.desktop.cloud.loadDropboxAppKeyFromLocalProperties
import com.alsafen.desktop.cloud.sanitizeDropboxAppKey
import com.alsafen.desktop.cloud.shouldShowOwnDropboxAppKey
import com.alsafen.desktop.theme.textMuted
import com.alsafen.desktop.ui.BusyState

import java.awt.Desktop
import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Wraps the state holders for one onboarding form. Most parameters are MutableState objects owned
 * by the caller and read live on each recomposition. saved, publicKey and onUnlocked are fixed at
 * construction. Here saved is read only to decide whether the Dropbox app-key and token fields
 * appear, and publicKey and onUnlocked are only forwarded to downloadAndOpen.
 */
internal class OnboardingCloudSection(
    private val showCloudHelpState: MutableState<Boolean>,
    private val providerState: MutableState<CloudProvider>,
    private val folderPathState: MutableState<String>,
    private val saved: CloudConnectionPrefs,
    private val dropboxAppKeyState: MutableState<String>,
    private val scope: CoroutineScope,
    private val busyState: MutableState<BusyState?>,
    private val oauthSessionState: MutableState<DesktopDropboxOAuth.Session?>,
    private val oauthJobState: MutableState<kotlinx.coroutines.Job?>,
    private val statusState: MutableState<String?>,
    private val dropboxAccessState: MutableState<String>,
    private val dropboxRefreshState: MutableState<String>,
    private val dropboxExpiresState: MutableState<Long>,
    private val serverUrlState: MutableState<String>,
    private val usernameState: MutableState<String>,
    private val cloudPasswordState: MutableState<String>,
    private val archivePasswordState: MutableState<String>,
    private val yandexClientIdState: MutableState<String>,
    private val publicKey: String,
    private val onUnlocked: (LedgerSession) -> Unit,
    private val certPromptState: MutableState<UntrustedCertException?>,
    private val lockedInfoState: MutableState<String?>,
    private val lockedReopenState: MutableState<(() -> Unit)?>,
) {
    /**
     * Reads every state's value during composition, so Compose runs this again whenever the caller
     * or a callback changes any of them; nothing here caches input between runs except the
     * remembered Dropbox flag.
     */
    @Composable
    internal fun Content() {
                // Everything sits in a single column with 10 dp gaps; the provider-specific block
                // in the middle is swapped by the if/else chain below while the header, vault
                // password and action row stay in place.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(tr("Облако", "Cloud"), style = MaterialTheme.typography.titleMedium)
                        // Only raises showCloudHelpState; showing the help itself is left to
                        // whoever observes that state.
                        TextButton(onClick = { showCloudHelpState.value = true }) {
                            Text(tr("Справка", "Help"))
                        }
                    }

                    // Provider picker: each entry pairs a CloudProvider with its label, and the
                    // label text is given to tr as a Russian/English pair.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Iterates a fixed list of three providers, so any other CloudProvider
                        // value shows no selected button here but still reaches the WebDAV branch
                        // further down.
                        listOf(
                            CloudProvider.DROPBOX to "Dropbox",
                            CloudProvider.WEBDAV to
                                tr("Яндекс / WebDAV", "Yandex / WebDAV"),
                            CloudProvider.FOLDER to
                                tr("Папка (Syncthing)", "Folder (Syncthing)"),
                        ).forEach { (p, label) ->
                            if (providerState.value == p) {
                                // The current provider is drawn as a filled Button and the rest as
                                // outlined ones; clicking the selected one just stores the same
                                // value again.
                                Button(onClick = { providerState.value = p }) { Text(label) }
                            } else {
                                OutlinedButton(onClick = { providerState.value = p }) { Text(label) }
                            }
                        }
                    }

                    // Branches on the provider: FOLDER and DROPBOX have their own blocks, and
                    // every other value, WEBDAV included, gets the WebDAV/Yandex fields.
                    if (providerState.value == CloudProvider.FOLDER) {
                        Text(
                            tr(
                                "Папка, которую синхронизирует Syncthing (или другая программа). Alsafen читает и пишет в ней Alsafen_sync.zip.",
                                "A folder kept in sync by Syncthing (or another tool). Alsafen reads and writes Alsafen_sync.zip there.",
                            ),
                            color = textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // weight(1f) lets the path field take whatever width the Browse button
                            // leaves in the row.
                            OutlinedTextField(
                                value = folderPathState.value,
                                onValueChange = { folderPathState.value = it },
                                modifier = Modifier.weight(1f),
                                label = { Text(tr("Путь к папке синхронизации", "Sync folder path")) },
                                singleLine = true,
                            )
                            // pickSyncFolder is seeded with the current text; a null result leaves
                            // the field unchanged, otherwise the chosen Path is stored in absolute
                            // form, so a relative pick never reaches folderPathState.
                            OutlinedButton(onClick = {
                                pickSyncFolder(folderPathState.value)?.let { picked ->
                                    folderPathState.value = picked.toAbsolutePath().toString()
                                }
                            }) { Text(tr("Обзор…", "Browse…")) }
                        }
                    } else if (providerState.value == CloudProvider.DROPBOX) {
                        // remember has no keys, so the flag is worked out from the saved key once
                        // each time this branch enters composition; typing into dropboxAppKeyState
                        // does not show or hide the app-key and token fields while the branch
                        // stays visible.
                        val showOwnDropboxKey = remember { shouldShowOwnDropboxAppKey(saved.dropboxAppKey) }
                        if (showOwnDropboxKey) {
                            // Every keystroke passes through sanitizeDropboxAppKey before storing,
                            // so dropboxAppKeyState only ever holds the sanitized form and the
                            // field shows that form back to the user.
                            OutlinedTextField(
                                value = dropboxAppKeyState.value,
                                onValueChange = { dropboxAppKeyState.value = sanitizeDropboxAppKey(it) },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(tr("App key Dropbox-приложения", "Dropbox App key")) },
                                singleLine = true,
                            )
                        }
                        Text(
                            tr(
                                "Нажмите «Войти через Dropbox…» — откроется браузер. Войдите в Dropbox и нажмите «Разрешить», затем вернитесь в программу.",
                                "Click «Sign in with Dropbox…» — your browser opens. Sign in to Dropbox, click «Allow», then return to the app.",
                            ),
                            color = textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Cancels the current OAuth session and then the previous job before
                            // starting a new one, so a second click does not leave two sign-in
                            // flows running; the new Job is kept in oauthJobState so the next
                            // click can cancel it in turn.
                            OutlinedButton(
                                onClick = {
                                    oauthSessionState.value?.cancel()
                                    oauthJobState.value?.cancel()
                                    oauthJobState.value = scope.launch {
                                        // The flow receives every form state, not only the Dropbox
                                        // ones, together with statusState and busyState.
                                        dropboxAuthFlow(
                                            statusState = statusState,
                                            busyState = busyState,
                                            dropboxAppKeyState = dropboxAppKeyState,
                                            oauthSessionState = oauthSessionState,
                                            dropboxAccessState = dropboxAccessState,
                                            dropboxRefreshState = dropboxRefreshState,
                                            dropboxExpiresState = dropboxExpiresState,
                                            providerState = providerState,
                                            serverUrlState = serverUrlState,
                                            usernameState = usernameState,
                                            cloudPasswordState = cloudPasswordState,
                                            archivePasswordState = archivePasswordState,
                                            yandexClientIdState = yandexClientIdState,
                                            folderPathState = folderPathState,
                                        )
                                    }
                                },
                                enabled = busyState.value == null,
                            ) { Text(tr("Войти через Dropbox…", "Sign in with Dropbox…")) }
                            if (showOwnDropboxKey) {
                                // Opens the Dropbox developer console in the system browser;
                                // runCatching drops any failure, such as Desktop being
                                // unsupported, without a message.
                                OutlinedButton(onClick = {
                                    runCatching {
                                        // Prefers the sanitized key from the field and falls back
                                        // to loadDropboxAppKeyFromLocalProperties only when that
                                        // is blank.
                                        val ak = sanitizeDropboxAppKey(dropboxAppKeyState.value)
                                            .ifBlank { loadDropboxAppKeyFromLocalProperties() }
                                        // A non-blank key selects that app's info page, so key
                                        // "abc" opens the info path ending in /abc; with no key at
                                        // all the general app list opens.
                                        val url = if (ak.isNotBlank()) {
                                            "https://www.dropbox.com/developers/apps/info/$ak"
                                        } else {
                                            "https://www.dropbox.com/developers/apps"
                                        }
                                        Desktop.getDesktop().browse(URI(url))
                                    }
                                }) { Text(tr("Разрешить", "Allow")) }
                            }
                        }
                        if (showOwnDropboxKey) {
                            // Manual token entry, shown only together with the own-key field; the
                            // value is masked on screen and edits go straight into
                            // dropboxAccessState without sanitizing.
                            OutlinedTextField(
                                value = dropboxAccessState.value,
                                onValueChange = { dropboxAccessState.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(tr("Access token Dropbox", "Dropbox access token")) },
                                visualTransformation = PasswordVisualTransformation(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                                singleLine = true,
                            )
                        }
                    } else {
                        // The WebDAV address is stored as typed; nothing here checks it, except
                        // the Yandex host test just below.
                        OutlinedTextField(
                            value = serverUrlState.value,
                            onValueChange = { serverUrlState.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(tr("WebDAV адрес", "WebDAV URL")) },
                            singleLine = true,
                        )
                        // Checked on every recomposition against the current text, so the Yandex
                        // client-ID row appears or disappears as soon as the typed URL starts or
                        // stops matching a Yandex host.
                        if (DesktopWebDavConfig.isYandexHost(serverUrlState.value)) {
                            // Like the Dropbox key, the client ID is sanitized on each keystroke,
                            // so the state never holds unsanitized input.
                            OutlinedTextField(
                                value = yandexClientIdState.value,
                                onValueChange = {
                                    yandexClientIdState.value =
                                        DesktopWebDavConfig.sanitizeYandexClientId(it)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(tr("App Client ID (Яндекс)", "App Client ID (Yandex)")) },
                                placeholder = { Text(tr("32 символа из oauth.yandex.ru", "32 chars from oauth.yandex.ru")) },
                                singleLine = true,
                            )
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Opens the Yandex page for registering a new OAuth client; a
                                // browse failure is swallowed by runCatching.
                                TextButton(onClick = {
                                    runCatching {
                                        Desktop.getDesktop().browse(URI("https://oauth.yandex.ru/client/new"))
                                    }
                                }) { Text(tr("Получить токен", "Get token")) }
                                // Confirm authorization: builds the authorize URL from the
                                // sanitized client ID, saves all current form values through
                                // CloudPrefsStore, then opens the browser and leaves an
                                // instruction in statusState.
                                TextButton(
                                    onClick = {
                                        val clientId = DesktopWebDavConfig.sanitizeYandexClientId(
                                            yandexClientIdState.value,
                                        )
                                        val authorizeUrl = DesktopWebDavConfig.buildOAuthAuthorizeUrl(clientId)
                                        if (authorizeUrl == null) {
                                            // Reached when buildOAuthAuthorizeUrl returns null;
                                            // the enabled check only ensures the sanitized ID is
                                            // non-empty, so a non-empty ID can still land here.
                                            statusState.value =
                                                tr("Укажите Client ID", "Enter Client ID")
                                            // Leaves the click handler before the save and browse
                                            // steps, so nothing is persisted for an ID that yields
                                            // no URL.
                                            return@TextButton
                                        }
                                        CloudPrefsStore.save(
                                            onboardingPrefs(
                                                provider = providerState.value,
                                                serverUrl = serverUrlState.value,
                                                username = usernameState.value,
                                                cloudPassword = cloudPasswordState.value,
                                                archivePassword = archivePasswordState.value,
                                                yandexClientId = yandexClientIdState.value,
                                                dropboxAccess = dropboxAccessState.value,
                                                dropboxRefresh = dropboxRefreshState.value,
                                                dropboxAppKey = dropboxAppKeyState.value,
                                                dropboxExpiresAt = dropboxExpiresState.value,
                                                folderPath = folderPathState.value,
                                            ),
                                        )
                                        runCatching { Desktop.getDesktop().browse(URI(authorizeUrl)) }
                                        statusState.value = tr(
                                            "В браузере разрешите доступ и скопируйте токен y0_… в «Пароль / OAuth»",
                                            "Allow access in the browser and paste the y0_… token into «Password / OAuth»",
                                        )
                                    },
                                    enabled = DesktopWebDavConfig.sanitizeYandexClientId(
                                        yandexClientIdState.value,
                                    ).isNotEmpty(),
                                ) { Text(tr("Подтвердить авторизацию", "Confirm authorization")) }
                            }
                        }
                        // Username and password fields belong to the WebDAV branch only; the
                        // folder and Dropbox branches never show them.
                        OutlinedTextField(
                            value = usernameState.value,
                            onValueChange = { usernameState.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(tr("Логин облака", "Cloud username")) },
                            singleLine = true,
                        )
                        // Serves as either an account password or an OAuth token; the Yandex
                        // status text tells the user to paste the token here, and it is masked
                        // like the other secrets.
                        OutlinedTextField(
                            value = cloudPasswordState.value,
                            onValueChange = { cloudPasswordState.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(tr("Пароль / OAuth-токен облака", "Cloud password / OAuth token")) },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            singleLine = true,
                        )
                    }
                    // The vault password sits outside the provider branches, so every provider
                    // shows it and every action below receives it.
                    OutlinedTextField(
                        value = archivePasswordState.value,
                        onValueChange = { archivePasswordState.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(tr("Пароль архива (данные книги)", "Vault password (book data)")) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Unlock launches cloudConnectFlow with the live states rather than a
                        // snapshot. Unlike Dropbox sign-in, the Job is not stored, so a second
                        // click while busyState is still null starts another run rather than
                        // cancelling the first.
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    // Alone among the calls here, this one also receives
                                    // certPromptState, the caller's holder for an
                                    // UntrustedCertException.
                                    cloudConnectFlow(
                                        providerState = providerState,
                                        serverUrlState = serverUrlState,
                                        usernameState = usernameState,
                                        cloudPasswordState = cloudPasswordState,
                                        archivePasswordState = archivePasswordState,
                                        yandexClientIdState = yandexClientIdState,
                                        dropboxAccessState = dropboxAccessState,
                                        dropboxRefreshState = dropboxRefreshState,
                                        dropboxAppKeyState = dropboxAppKeyState,
                                        dropboxExpiresState = dropboxExpiresState,
                                        folderPathState = folderPathState,
                                        busyState = busyState,
                                        certPromptState = certPromptState,
                                        statusState = statusState,
                                    )
                                }
                            },
                            enabled = busyState.value == null,
                        ) { Text(tr("Разблокировать", "Unlock")) }

                        // Open calls downloadAndOpen directly with the scope instead of launching
                        // a coroutine itself. currentPrefs is built from the state values at the
                        // moment of the click, so edits made afterwards do not reach that call.
                        Button(
                            onClick = {
                                downloadAndOpen(
                                    scope = scope,
                                    busyState = busyState,
                                    publicKey = publicKey,
                                    onUnlocked = onUnlocked,
                                    statusState = statusState,
                                    lockedInfoState = lockedInfoState,
                                    lockedReopenState = lockedReopenState,
                                    currentPrefs = onboardingPrefs(
                                        provider = providerState.value,
                                        serverUrl = serverUrlState.value,
                                        username = usernameState.value,
                                        cloudPassword = cloudPasswordState.value,
                                        archivePassword = archivePasswordState.value,
                                        yandexClientId = yandexClientIdState.value,
                                        dropboxAccess = dropboxAccessState.value,
                                        dropboxRefresh = dropboxRefreshState.value,
                                        dropboxAppKey = dropboxAppKeyState.value,
                                        dropboxExpiresAt = dropboxExpiresState.value,
                                        folderPath = folderPathState.value,
                                    ),
                                )
                            },
                            enabled = busyState.value == null,
                        ) { Text(tr("Открыть", "Open")) }
                    }
                }
    }
}
