/*
 * Process-wide startup flags; @Volatile makes writes visible across threads.
 */
package com.alsafen.desktop

internal object StartupFlags {
    @Volatile var startupChecked = false

    @Volatile var handledExitTick = 0

    @Volatile var autoSyncAfterOpen = false
}
