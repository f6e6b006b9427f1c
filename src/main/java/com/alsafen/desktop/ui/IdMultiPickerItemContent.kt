/*
 * Builds the item body of a lazy list of (id, label) pairs, and the index must lie within items.
 * Each row checks its id against the shared draft set and toggles it by assigning a new set, so
 * the change recomposes the list.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Linha do picker múltiplo: clicar na linha ou no checkbox alterna o id no `draft`.
fun idMultiPickerItemContent(
  items: List<Pair<Long, String>>,
  draft: MutableState<Set<Long>>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
  val (id, name) = items[index]
  val checked = draft.value.contains(id)
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable { draft.value = if (checked) draft.value - id else draft.value + id }
      .padding(vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The checkbox uses the state it reports instead of the captured `checked`, so with draft {1,
    // 2}, checking id 3 yields {1, 2, 3}.
    Checkbox(
      checked = checked,
      onCheckedChange = { c -> draft.value = if (c) draft.value + id else draft.value - id },
    )
    Text(name)
  }
}
