/*
 * Shows the onboarding block where the user picks a local archive file and opens it as a ledger
 * session. Every MutableState passed in is shared with the caller, so edits made here are visible
 * outside this section. The text field and the Browse button both write the path state, and the
 * Open button reads it back. On Open, the file is checked, the current cloud settings are built
 * into prefs and saved, and openFromFile runs with a follow-up block that copies the file into the
 * desktop book cache.
 */
package com.alsafen.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alsafen.desktop.cloud.CloudPrefsStore
import com.alsafen.desktop.cloud.CloudProvider
import com.alsafen.desktop.cloud.DesktopBookCache
import com.alsafen.desktop.ui.BusyState

import java.nio.file.Files
import java.nio.file.Paths

internal class OnboardingLocalFileSection(
    private val localPath: MutableState<String>,
    private val publicKey: String,
    private val onUnlocked: (LedgerSession) -> Unit,
    private val busy: MutableState<BusyState?>,
    private val status: MutableState<String?>,
    private val provider: MutableState<CloudProvider>,
    private val serverUrl: MutableState<String>,
    private val username: MutableState<String>,
    private val cloudPassword: MutableState<String>,
    private val archivePassword: MutableState<String>,
    private val yandexClientId: MutableState<String>,
    private val dropboxAccess: MutableState<String>,
    private val dropboxRefresh: MutableState<String>,
    private val dropboxAppKey: MutableState<String>,
    private val dropboxExpires: MutableState<Long>,
    private val folderPath: MutableState<String>,
    private val lockedInfo: MutableState<String?>,
    private val lockedReopen: MutableState<(() -> Unit)?>
) {
    /**
     * Being an operator invoke, an instance is rendered by calling it like a composable function,
     * for example section().
     */
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = tr("Локальный файл", "Local file"),
                style = MaterialTheme.typography.titleMedium
            )
            OutlinedTextField(
                value = localPath.value,
                onValueChange = { localPath.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("Путь к файлу…", "File path")) },
                singleLine = true
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedButton(
                    onClick = {
                        val chosen = pickZipFile(save = false)
                        if (chosen != null) {
                            // Only a non-null choice is stored, and it is stored as an absolute
                            // path so the Open step resolves it the same way whatever the process
                            // working directory is.
                            localPath.value = chosen.toAbsolutePath().toString()
                        }
                    },
                    content = { Text(tr("Обзор…", "Browse…")) }
                )
                // Stays disabled while busy holds any non-null value, which blocks a second open
                // from starting during a running operation.
                Button(
                    onClick = {
                        val path = Paths.get(localPath.value.trim())
                        if (!Files.exists(path) || !Files.isRegularFile(
                                path
                            )
                        ) {
                            // Both checks are needed because a directory exists but is not a
                            // regular file; for example, a folder path stops here with this
                            // message.
                            status.value = tr("Укажите существующий файл", "Choose an existing file")
                            // Returns only from the click lambda, so nothing is saved and no open
                            // is attempted for an invalid path.
                            return@Button
                        }
                        val persist = buildPrefs(
                            provider, serverUrl, username, cloudPassword, archivePassword,
                            yandexClientId, dropboxAccess, dropboxRefresh, dropboxAppKey,
                            dropboxExpires, folderPath
                        )
                        CloudPrefsStore.save(persist)
                        openFromFile(
                            publicKey = publicKey,
                            onUnlocked = onUnlocked,
                            status = status,
                            lockedInfo = lockedInfo,
                            lockedReopen = lockedReopen,
                            path = path,
                            archivePassword = archivePassword.value,
                            prefs = buildPrefs(
                                provider, serverUrl, username, cloudPassword, archivePassword,
                                yandexClientId, dropboxAccess, dropboxRefresh, dropboxAppKey,
                                dropboxExpires, folderPath
                            )
                        ) {
                            // Copy the opened file into the local cache unless it already is the cache file
                            val cache = DesktopBookCache.path()
                            // Normalizing removes "." and ".." segments, so /a/b/../book.zip and
                            // /a/book.zip compare equal; without it, opening the cache file itself
                            // through such a path would copy the cache onto itself.
                            val samePath = path.toAbsolutePath().normalize() == cache.toAbsolutePath().normalize()
                            if (!samePath) {
                                // Any exception from the copy is captured and dropped, so a failed
                                // cache update raises nothing from this block.
                                runCatching {
                                    DesktopBookCache.replaceFrom(path.toFile(), null, false)
                                }
                            }
                        }
                    },
                    enabled = busy.value == null,
                    content = { Text(tr("Открыть", "Open")) }
                )
            }
        }
    }
}
