/*
 * Runs a single pre-exit cloud check. The comparison runs on the IO dispatcher, and its result
 * picks one of two paths: raise the shared conflict flag, or pass the exit callback to the newest
 * upload function.
 */
package com.alsafen.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.alsafen.desktop.cloud.CloudConnectionPrefs
import com.alsafen.desktop.cloud.DesktopCloudSync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Uploads and exits unless the cloud copy changed since it was last accepted; then it flags a conflict.
internal class CloudSyncCheck(
    private val cloud: CloudConnectionPrefs,
    private val latestUpload: State<(() -> Unit) -> Unit>,
    private val syncConflict: MutableState<Boolean>,
    private val onExitApp: () -> Unit,
    private val onSessionChange: (LedgerSession) -> Unit,
    private val latestSession: State<LedgerSession>,
) {
    suspend operator fun invoke() {
        val newer = withContext(Dispatchers.IO) {
            // runCatching turns any exception from the client or the comparison into a failure
            // result, so invoke does not throw it.
            runCatching { DesktopCloudSync.cloudNewerThanAccepted(cloud.client()) }
        }
        newer.onSuccess { isNewer ->
            if (isNewer) {
                syncConflict.value = true
            } else {
                // The State is read at call time, so the newest upload lambda is used. Exit is
                // passed as its callback and runs only when that upload calls it.
                latestUpload.value { onExitApp() }
            }
        }
        newer.onFailure { e ->
            val base = latestSession.value
            // On failure nothing is uploaded and the app stays open. The error message goes into
            // cloudStatus on a copy of the latest session, so its other fields are kept.
            onSessionChange(base.copy(cloudStatus = "${tr("Облако", "Cloud")}: ${e.message}"))
        }
    }
}
