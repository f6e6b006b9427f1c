/*
 * Renders a dialog body for choosing any subset of reconcile status codes by editing a
 * caller-owned draft set. The class is itself a composable lambda, so it can be passed wherever
 * content of type @Composable () -> Unit is expected. Each option is a Triple of code, label and
 * swatch color. The rows, their checkboxes and the "all" button write new sets into draft, and
 * recomposition redraws the checks from that state. Only Done passes draft.value to onSave, while
 * cancel calls onDismiss and leaves draft as it is.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.theme.textMuted

/**
 * The caller owns the draft state and decides whether to reset it between openings.
 */
private class ReconcileMultiPickerContent(
    private val draft: MutableState<Set<String>>,
    private val options: List<Triple<String, String, Color>>,
    private val onDismiss: () -> Unit,
    private val onSave: (Set<String>) -> Unit,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start) {
          Text(DesktopStrings.t("Сверка", "Reconcile"), style = MaterialTheme.typography.titleLarge)
          TextButton(
              onClick = { draft.value = options.map { it.first }.toSet() },
              content = { Text(DesktopStrings.t("все", "all")) })
          options.forEach { (code, label, glyphColor) ->
            val on = code in draft.value
            Row(
                modifier =
                    Modifier.fillMaxWidth()
                        .clickable { draft.value = if (on) draft.value - code else draft.value + code }
                        .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start) {
                  Checkbox(
                      checked = on,
                      onCheckedChange = { c -> draft.value = if (c) draft.value + code else draft.value - code })
                  Box(
                      modifier =
                          Modifier.size(18.dp)
                              .clip(RoundedCornerShape(3.dp))
                              .background(glyphColor)
                              .border(
                                  1.dp,
                                  MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f),
                                  RoundedCornerShape(3.dp)))
                  Spacer(modifier = Modifier.width(10.dp))
                  // The weight gives the label the row width left after the checkbox, the 18 dp
                  // swatch and the 10 dp gap.
                  Text(label, modifier = Modifier.weight(1f))
                }
          }
          // Only a hint is shown here, and an empty set is still what Done hands to onSave.
          if (draft.value.isEmpty()) {
            Text(
                DesktopStrings.t(
                    "Ничего не выбрано — как «все» статусы сверки",
                    "Nothing selected — same as all reconcile statuses"),
                color = textMuted,
                style = MaterialTheme.typography.bodySmall)
          }
          GlassDialogFooter(
              onCancel = onDismiss,
              primary = {
                TextButton(onClick = { onSave(draft.value) }) { Text(DesktopStrings.t("Готово", "Done")) }
              },
          )
        }
  }
}
