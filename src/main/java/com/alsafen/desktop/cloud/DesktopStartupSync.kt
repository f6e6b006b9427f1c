package com.alsafen.desktop.cloud

/** Решения о старте и выходе при облачной синхронизации. */
object DesktopStartupSync {

    /** Есть ли несохранённые/отложенные правки, которые ещё не ушли в облако. */
    fun pendingUpload(dirty: Boolean, localEditMillis: Long, lastSyncMillis: Long): Boolean =
        dirty || localEditMillis > lastSyncMillis

    /** Удалённый архив не изменился относительно кэша (по ETag или времени). */
    fun remoteUnchanged(remote: RemoteMeta, cacheRev: String?, cacheMod: Long): Boolean = when {
        // A rev on both sides decides alone. Modification time is used only when either rev is
        // missing.
        remote.rev != null && cacheRev != null -> remote.rev == cacheRev
        // cacheMod 0 means no cached time, so the remote counts as changed. Example: remote 5000
        // with cache 5000 is unchanged, while 5001 is changed.
        remote.modifiedMillis != null ->
            cacheMod > 0 && remote.modifiedMillis <= cacheMod
        else -> false
    }

    /** Действие при старте с облаком. */
    fun startupAction(
        hasCache: Boolean,
        cloudConfigured: Boolean,
        remote: Result<RemoteMeta?>,
        cacheRev: String?,
        cacheMod: Long,
        pendingEdits: Boolean,
    ): StartupAction {
        // This is checked before the remote result, so onboarding needs no network answer.
        if (!hasCache || !cloudConfigured) return StartupAction.ONBOARDING
        // A failed remote lookup opens the cache offline instead of failing startup.
        val meta = remote.getOrElse { return StartupAction.OPEN_CACHE_OFFLINE }
        // With no remote archive there is nothing to download, only pending edits to push.
        if (meta == null) {
            return if (pendingEdits) StartupAction.OPEN_CACHE_THEN_SYNC else StartupAction.OPEN_CACHE
        }
        // Pending edits take priority over a changed remote: the cache opens and sync runs, rather
        // than a download.
        return if (remoteUnchanged(meta, cacheRev, cacheMod)) {
            if (pendingEdits) StartupAction.OPEN_CACHE_THEN_SYNC else StartupAction.OPEN_CACHE
        } else if (pendingEdits) {
            StartupAction.OPEN_CACHE_THEN_SYNC
        } else {
            StartupAction.DOWNLOAD
        }
    }

    /** Нужен ли запрос при выходе. */
    fun exitNeedsPrompt(
        cloudConfigured: Boolean,
        dirty: Boolean,
        localEditMillis: Long,
        lastSyncMillis: Long,
    ): Boolean =
        cloudConfigured && pendingUpload(dirty, localEditMillis, lastSyncMillis)

    /**
     * Ждать ли при выходе после блокировки: только если в этой сессии ещё
     * не спрашивали ([alreadyAsked]) и запрос при выходе нужен.
     */
    fun lockedExitShouldWait(
        cloudConfigured: Boolean,
        dirty: Boolean,
        localEditMillis: Long,
        lastSyncMillis: Long,
        alreadyAsked: Boolean,
    ): Boolean =
        !alreadyAsked &&
            exitNeedsPrompt(cloudConfigured, dirty, localEditMillis, lastSyncMillis)

    /**
     * Перед заменой кэша нужен бэкап, если кэш есть, замена идёт не из
     * локальной сессии и есть правки после последней синхронизации.
     */
    fun cacheNeedsBackupBeforeReplace(
        cacheExists: Boolean,
        replacingWithLocalSession: Boolean,
        localEditMillis: Long,
        lastSyncMillis: Long,
    ): Boolean =
        cacheExists && !replacingWithLocalSession && localEditMillis > lastSyncMillis
}
