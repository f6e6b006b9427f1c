/*
 * Renders the overdue screen from a list of pending transactions: a title, then a green check-mark
 * notice when the list is empty or a scrollable list of rows otherwise, then a footer. The
 * footer's dismiss action writes false into showOverdueScreen, and overduePendingDialog is passed
 * through unchanged to the row content.
 */
package com.alsafen.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.ui.DesktopStrings
import com.alsafen.desktop.ui.GlassDialogFooter
import com.alsafen.desktop.ui.ScrollableColumnWithBar

@Suppress("TooManyFunctions")
@Composable
internal fun HomeTabOverdueContent(
  overduePending: List<DesktopTransaction>,
  overduePendingDialog: MutableState<DesktopTransaction?>,
  showOverdueScreen: MutableState<Boolean>,
) {
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(tr("Просроченные", "Overdue"), style = MaterialTheme.typography.titleLarge)
    if (overduePending.isEmpty()) {
      Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        Icon(
          Icons.Default.CheckCircle,
          contentDescription = null,
          modifier = Modifier.size(40.dp),
          tint = accentGreen,
        )
        Text(tr("Нет просроченных операций", "No overdue transactions"), color = accentGreen)
      }
    } else {
      // weight(1f, fill = false) lets the list use at most the height left over after the title
      // and footer, so a long list scrolls instead of pushing the footer out of view, while a
      // short list keeps its natural height.
      ScrollableColumnWithBar(
        modifier = Modifier.weight(1f, fill = false),
        verticalArrangement = Arrangement.spacedBy(4.dp),
      ) {
        // OverdueRowContent returns a function that is called at once with this scroll column's
        // scope, so the rows it emits land inside the scrollable area.
        OverdueRowContent(overduePending, overduePendingDialog, showOverdueScreen)(this)
      }
    }

    // The footer's only action is closing: confirm is an empty lambda.
    GlassDialogFooter(
      onDismiss = { showOverdueScreen.value = false },
      dismissLabel = DesktopStrings.close(),
      confirm = {},
    )
  }
}
