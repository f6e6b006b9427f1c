/*
 * Renders one selectable account row inside a lazy list, where ticking adds or removes the
 * account's id in a draft set held in shared MutableState. Both the row click and the checkbox
 * replace that set with a new one, and each row re-reads membership on recomposition.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.theme.textMuted

private class AccountsMultiPickerItem(
    private val items: List<DesktopAccount>,
    private val draft: MutableState<Set<Long>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val acc = items[index]
        val checked = draft.value.contains(acc.id)
        Row(
            Modifier
                .fillMaxWidth()
                // Clicking the row toggles the account in the draft selection.
                .clickable(onClick = remember(draft, checked, acc) {
                    {
                        // This closure uses the checked value from its own composition. Keying
                        // remember on checked replaces it whenever membership changes, so a second
                        // click removes what the first added.
                        draft.value = if (checked) draft.value - acc.id else draft.value + acc.id
                    }
                })
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This handler uses the state the checkbox asks for, so it needs no checked key.
            // Adding an id already present, or removing an absent one, leaves the set as it was.
            Checkbox(checked = checked, onCheckedChange = remember(draft, acc) {
                { isChecked: Boolean ->
                    draft.value = if (isChecked) draft.value + acc.id else draft.value - acc.id
                }
            })
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(acc.name)
                // Archived accounts stay selectable and only get a small muted label under the
                // name.
                if (acc.isArchived) {
                    Text(
                        DesktopStrings.t("закрыт", "closed"),
                        color = textMuted,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}
