/*
 * Requests focus from the given FocusRequester when run as a suspend block, and swallows any
 * exception the request throws.
 */
package com.alsafen.desktop.ui

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

internal class RequestFocusOnLaunch(private val focus: FocusRequester) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { focus.requestFocus() }
    }
}
