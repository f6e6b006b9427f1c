package com.alsafen.desktop.sync

import com.alsafen.desktoppass.DesktopPass

/** Что удалось сделать с архивом. */
sealed class OpenSyncResult {
    /**
     * Данные открыты. [warning] — необязательное предупреждение для пользователя;
     * null, если предупреждать не о чем.
     */
    data class Unlocked(
        val bundle: SyncArchiveBundle,
        val pass: DesktopPass,
        val warning: String? = null,
    ) : OpenSyncResult()

    /**
     * Данные заблокированы; [reason] — инструкция, что сделать.
     * [backupJson] — содержимое резервной копии, если его удалось достать.
     */
    data class Locked(val reason: String, val backupJson: String? = null) : OpenSyncResult()

    /** Архив открыть не удалось. */
    data class Failed(val message: String) : OpenSyncResult()
}
