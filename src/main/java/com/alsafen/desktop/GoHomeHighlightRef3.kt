/*
 * Wraps two Compose state holders in a function taking an id and forwarding to
 * MainShell.goHomeHighlight.
 */
package com.alsafen.desktop

import androidx.compose.runtime.MutableState

/** `(id) -> MainShell.goHomeHighlight(homeHighlightFromNav, tab, id)` */
internal class GoHomeHighlightRef3(
    private val homeHighlightFromNav: MutableState<Long>,
    private val tab: MutableState<MainTab>,
) : (Long) -> Unit {
    /**
     * Both holders are the caller's own state objects.
     */
    override fun invoke(id: Long) {
        MainShell.goHomeHighlight(homeHighlightFromNav, tab, id)
    }
}
