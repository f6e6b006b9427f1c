/*
 * Renders the body of the sync-conflict dialog, which is shown while the shared conflict flag is
 * true. Each of the three actions first sets that flag to false, closing the dialog. The two sync
 * buttons then start a download or an upload in the given scope, which report through busy,
 * onSessionChange and cloudMetaTick.
 */
package com.alsafen.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alsafen.desktop.theme.textMuted
import com.alsafen.desktop.ui.BusyState
import com.alsafen.desktop.ui.GlassDialogFooter

import kotlinx.coroutines.CoroutineScope

/**
 * session is the value captured when this content was built. latestSession is passed to the sync
 * helpers as a lambda, so they read the current session whenever they call it.
 */
internal class MainShellSyncConflictContent(
    private val session: LedgerSession,
    private val scope: CoroutineScope,
    private val publicKey: String,
    private val onSessionChange: (LedgerSession) -> Unit,
    private val syncConflict: MutableState<Boolean>,
    private val busy: MutableState<BusyState?>,
    private val cloudMetaTick: MutableState<Int>,
    private val latestSession: State<LedgerSession>,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                tr(
                    "Конфликт синхронизации",
                    "Sync conflict",
                ),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                tr(
                    "Облачная копия изменилась (например, на телефоне), и на этом ПК тоже есть неотгруженные правки. Автоматически ничего не перезаписано.",
                    "The cloud copy changed (e.g. on the phone) and this PC also has edits that are not uploaded. Nothing was overwritten automatically.",
                ),
                color = textMuted,
            )
            // The flag is cleared before the download starts, so the dialog closes at once. The
            // download discards the PC edits and is the only path given the public key.
            Button(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    syncConflict.value = false
                    cloudDownload(session, scope, busy, publicKey, onSessionChange, cloudMetaTick) { latestSession.value }
                },
            ) {
                Text(
                    tr(
                        "Загрузить из облака (отбросить правки на ПК)",
                        "Download from cloud (drop PC edits)",
                    ),
                )
            }
            // Overwrites the cloud copy with the local data. Like the download, it gets both the
            // captured session and a lambda that reads the newest one.
            OutlinedButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    syncConflict.value = false
                    cloudUpload(session, scope, busy, onSessionChange, cloudMetaTick) { latestSession.value }
                },
            ) {
                Text(
                    tr(
                        "Выгрузить на сервер (перезаписать облако)",
                        "Upload to cloud (overwrite cloud)",
                    ),
                )
            }
            // Later only clears the flag. No sync runs, the local edits and the cloud copy stay as
            // they are, and the next cloud check can raise the conflict again.
            GlassDialogFooter(
                onCancel = { syncConflict.value = false },
                cancelLabel = tr(
                    "Позже",
                    "Later",
                ),
            )
        }
    }
}
