package com.alsafen.desktop

import com.alsafen.desktop.cloud.CloudConnectionPrefs
import com.alsafen.desktop.cloud.DesktopCloudSync
import kotlinx.coroutines.CoroutineScope

/**
 * Asks [DesktopCloudSync.cloudNewerThanAccepted] whether the cloud copy is newer;
 * any thrown error is returned as a failed [Result].
 */
internal class CloudNewerCheck(
    private val prefs: CloudConnectionPrefs,
) : suspend (CoroutineScope) -> Result<Boolean> {
    /**
     * prefs.client() runs inside runCatching, so an error building the client also gives a failed
     * Result rather than a throw.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<Boolean> =
        runCatching { DesktopCloudSync.cloudNewerThanAccepted(prefs.client()) }
}
