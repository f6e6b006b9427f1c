/*
 * Holds the highlight and tab state holders as a one-argument function value that calls
 * MainShell.goHomeHighlight.
 */
package com.alsafen.desktop

import androidx.compose.runtime.MutableState

/** `(id) -> MainShell.goHomeHighlight(homeHighlightFromNav, tab, id)` */
internal class GoHomeHighlightRef2(
    private val homeHighlightFromNav: MutableState<Long>,
    private val tab: MutableState<MainTab>,
) : (Long) -> Unit {
    /**
     * The id is passed through unchanged.
     */
    override fun invoke(id: Long) {
        MainShell.goHomeHighlight(homeHighlightFromNav, tab, id)
    }
}
