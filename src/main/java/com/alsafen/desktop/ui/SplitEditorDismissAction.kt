/*
 * Wraps a dismissal as a callable object: invoking it passes the apply callback, other entries,
 * backup JSON, dismiss callback and the shared save and session state captured at construction to
 * dismissEditor.
 */
package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState

private class SplitEditorDismissAction(
    private val onApplyEntries: (Map<String, ByteArray>, String, String) -> Unit,
    private val otherEntries: Map<String, ByteArray>,
    private val backupJson: String,
    private val onDismiss: () -> Unit,
    private val didSave: MutableState<Boolean>,
    private val sessionAdded: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() = dismissEditor(
        onApplyEntries,
        otherEntries,
        backupJson,
        onDismiss,
        didSave,
        sessionAdded,
    )
}
