package com.alsafen.desktop.cloud

import java.io.File

interface DesktopCloudClient {
    /**
     * Returns the outcome as a Result, so a failed check need not throw to the caller.
     */
    fun testConnection(progress: CloudProgressListener = CloudProgress.NOOP): Result<Unit>
    fun downloadTo(target: File, progress: CloudProgressListener = CloudProgress.NOOP)
    /**
     * Returns the remote modification time of the written file in epoch milliseconds. The default
     * uploadWithMeta uses this value as modifiedMs.
     */
    fun uploadFrom(source: File, progress: CloudProgressListener = CloudProgress.NOOP): Long

    /** Hora de modificación del DB remoto en el servidor; null si no existe o si el proveedor no la expone. */
    fun remoteModifiedMillis(): Long?

    /**
     * Metadatos completos del DB remoto en una sola llamada (revisión + mtime).
     * Por defecto compone de [remoteModifiedMillis]; los clientes pueden sobreescribir.
     */
    fun remoteMeta(): RemoteMeta? = remoteModifiedMillis()?.let { RemoteMeta(null, it) }

    /**
     * Sube y devuelve la [RemoteMeta] del DB ya escrito.
     * Por defecto compone de [uploadFrom] sin revisión; los clientes pueden sobreescribir.
     */
    fun uploadWithMeta(
        source: File,
        progress: CloudProgressListener = CloudProgress.NOOP,
    ): RemoteMeta {
        // Without an override, the revision is always null. Callers then have only the timestamp
        // to compare.
        val ms = uploadFrom(source, progress)
        return RemoteMeta(rev = null, modifiedMillis = ms)
    }
}
