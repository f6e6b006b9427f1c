package com.alsafen.desktop.cloud

/** Прогресс облачной операции: фаза и доля (может отсутствовать). */
fun interface CloudProgressListener {
    /**
     * fraction is null whenever no share of the work can be computed.
     */
    fun onProgress(phase: String, fraction: Float?)
}
