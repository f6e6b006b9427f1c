package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Footer for glass dialogs: text cancel button on the left, primary
 * action(s) on the right.
 *
 * The dialogs name the same three things in several ways: the cancel action (onDismiss, onCancel,
 * onClose), its label (dismissLabel, cancelLabel, closeLabel, closeText, dismissText, label) and the
 * actions on the right (the trailing lambda primary, or actions, content, footerActions,
 * footerContent, confirm, confirmButton, primaryAction, extra). Each name works; when several are
 * given, the first in those lists wins.
 */
@Composable
fun GlassDialogFooter(
    onDismiss: (() -> Unit)? = null,
    dismissLabel: String? = null,
    primary: (@Composable RowScope.() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    cancelLabel: String? = null,
    closeLabel: String? = null,
    closeText: String? = null,
    dismissText: String? = null,
    label: String? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
    content: (@Composable RowScope.() -> Unit)? = null,
    footerActions: (@Composable RowScope.() -> Unit)? = null,
    footerContent: (@Composable RowScope.() -> Unit)? = null,
    confirm: (@Composable RowScope.() -> Unit)? = null,
    confirmButton: (@Composable RowScope.() -> Unit)? = null,
    primaryAction: (@Composable RowScope.() -> Unit)? = null,
    extra: (@Composable RowScope.() -> Unit)? = null,
) {
    val cancel = onDismiss ?: onCancel ?: onClose ?: {}
    val cancelText = dismissLabel ?: cancelLabel ?: closeLabel ?: closeText ?: dismissText ?: label
        ?: DesktopStrings.cancel()
    val right = primary ?: actions ?: content ?: footerActions ?: footerContent ?: confirm ?: confirmButton
        ?: primaryAction ?: extra
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        TextButton(onClick = cancel) {
            // Centred so a label that wraps onto two lines stays balanced within the button.
            Text(cancelText, textAlign = TextAlign.Center)
        }
        // Primary actions sit in their own row so SpaceBetween sees only two children, keeping all
        // actions together on the right with 8 dp between each.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            right?.invoke(this)
        }
    }
}
