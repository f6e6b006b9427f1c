package com.alsafen.desktop

import com.alsafen.desktop.ledger.LedgerMutator

/**
 * The session backup with its scheduled transactions synced in. On any
 * failure, falls back to [session.backupJson] unchanged.
 */
internal fun syncedBackupJson(
    session: LedgerSession,
): String = runCatching {
    // Any exception here is swallowed, so callers still get the unsynced backup.
    LedgerMutator.syncScheduledTransactions(session.backupJson)
}.getOrElse { session.backupJson }
