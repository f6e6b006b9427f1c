/*
 * Renders the rows of the Field Fill Rules overlay from a ledger snapshot and a pre-filtered
 * subset of its rules. For each visible rule it turns the profile id into a display name and
 * resolves the category, project and classification against the snapshot's lists. It then joins
 * the non-blank results into one summary line. Clicks write the rule into two caller-owned
 * MutableState holders, which the caller reads to open the editor or the row menu.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alsafen.desktop.ledger.BankProfilesMutator
import com.alsafen.desktop.ledger.DesktopFieldFillRule
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.theme.textMuted

/**
 * Body of the Field Fill Rules overlay: an empty-state branch, a filter-no-match branch,
 * and a [GlassCard] list item per visible rule.
 *
 * A left-click on a row opens the rule in the editor; a secondary press marks the rule
 * as the target of the row menu.
 */
@Composable
internal fun ColumnScope.FieldFillRuleList(
    snapshot: LedgerSnapshot,
    filtered: List<DesktopFieldFillRule>,
    editor: MutableState<DesktopFieldFillRule?>,
    menuRule: MutableState<DesktopFieldFillRule?>,
) {
    // Branch order matters: with no rules at all, filtered is empty too, so the snapshot check
    // must come first to show the add hint instead of "Nothing found".
    when {
        snapshot.fieldFillRules.isEmpty() -> {
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = DesktopStrings.t("Правил пока нет. Нажмите +, чтобы добавить.", "No rules yet. Press + to add one."),
                    color = textMuted,
                )
            }
        }
        // Reached only when the snapshot has rules but the current filter excludes every one of
        // them.
        filtered.isEmpty() -> {
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = DesktopStrings.t("Ничего не найдено", "Nothing found"),
                    color = textMuted,
                )
            }
        }
        else -> {
            // A null profileId leaves profileName null; an id not found among the profiles falls
            // back to showing the raw id.
            filtered.forEach { rule ->
                val profileName = rule.profileId?.let { pid ->
                    BankProfilesMutator.profilesOrBuiltIn(snapshot)
                        .firstOrNull { it.id == pid }?.displayName ?: pid
                }
                // A missing stored name is passed as an empty string.
                val cat = DesktopPathUtils.resolveCategory(
                    rule.categoryId, rule.categoryName ?: "", snapshot.categories,
                )
                val proj = DesktopPathUtils.resolveProject(
                    rule.projectId, rule.projectName ?: "", snapshot.projects,
                )
                val klass = DesktopPathUtils.resolveClassification(
                    rule.classificationId, rule.classificationName ?: "", snapshot.classifications,
                )
                // Null or blank parts are dropped: payee "Shop", category "Food" and blank project
                // and classification give "Shop · Food"; if all are blank the summary is "—".
                val summary = listOfNotNull(
                    rule.payeeName?.takeIf { it.isNotBlank() },
                    cat.takeIf { it.isNotBlank() },
                    proj.takeIf { it.isNotBlank() },
                    klass.takeIf { it.isNotBlank() },
                ).joinToString(" · ").ifBlank { "—" }
                // Keyed on rule so each row keeps stable lambdas until its rule value changes.
                val onClick = remember(rule) { { editor.value = rule } }
                val onSecondary = remember(rule) { { menuRule.value = rule } }
                GlassCard(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
                        .onSecondaryPress(rule.id, onPress = onSecondary),
                ) {
                    // The item receives the already resolved summary and profile name and does no
                    // lookups of its own.
                    FieldFillRulesItem(
                        rule = rule,
                        summary = summary,
                        profileName = profileName,
                    )
                }
            }
        }
    }
}
