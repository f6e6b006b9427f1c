/*
 * Draws the footer's Apply button in a row, coloured with accentGreen. The class holds the
 * dialog's editable state holders plus the current text filter, the initial settings and the
 * onConfirm callback. Content builds one remembered click lambda that forwards all of them to
 * applySettings. The button never reads any state value itself.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alsafen.desktop.ledger.DesktopReportSettings
import com.alsafen.desktop.theme.accentGreen

/**
 * Holds 21 inputs: the view key and grouping strings, Long id sets for accounts, payees,
 * categories, projects and classes, a String set for reconcile, and a group of boolean switches.
 * Each editable value is a MutableState the caller also owns.
 */
internal class ReportSettingsFooterApplyButton(
    private val onConfirm: (DesktopReportSettings) -> Unit,
    private val textFilter: String,
    private val initial: DesktopReportSettings,
    private val viewKey: MutableState<String>,
    private val grouping: MutableState<String>,
    private val accountIds: MutableState<Set<Long>>,
    private val payeeIds: MutableState<Set<Long>>,
    private val categoryIds: MutableState<Set<Long>>,
    private val projectIds: MutableState<Set<Long>>,
    private val classIds: MutableState<Set<Long>>,
    private val reconcile: MutableState<Set<String>>,
    private val showTransfers: MutableState<Boolean>,
    private val showNoCategory: MutableState<Boolean>,
    private val showZeroBalance: MutableState<Boolean>,
    private val showPaired: MutableState<Boolean>,
    private val showNested: MutableState<Boolean>,
    private val showIncomeInPicker: MutableState<Boolean>,
    private val showExpenseInPicker: MutableState<Boolean>,
    private val convertCurrency: MutableState<Boolean>,
    private val showTotalsOnly: MutableState<Boolean>,
    private val comparePrev: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        // Copies every property into a local so the same names serve both as remember keys and as
        // the values the lambda captures.
        val onConfirmLocal = onConfirm
        val tf = textFilter
        val init = initial
        val vk = viewKey
        val gr = grouping
        val aids = accountIds
        val pids = payeeIds
        val cids = categoryIds
        val prj = projectIds
        val cls = classIds
        val rec = reconcile
        val stf = showTransfers
        val snc = showNoCategory
        val szb = showZeroBalance
        val spd = showPaired
        val sns = showNested
        val sii = showIncomeInPicker
        val sei = showExpenseInPicker
        val ccad = convertCurrency
        val sto = showTotalsOnly
        val cmp = comparePrev
        // Each state holder is keyed by the holder, not by its current value. Editing a flag or a
        // set therefore keeps the same lambda. It is rebuilt only for a new holder, a new
        // onConfirm, a changed textFilter string or an initial that is not equal to the last one.
        val onClick =
            remember(
                onConfirmLocal,
                vk,
                gr,
                aids,
                pids,
                cids,
                prj,
                cls,
                rec,
                stf,
                snc,
                szb,
                spd,
                sns,
                sii,
                sei,
                ccad,
                sto,
                cmp,
                tf,
                init,
            ) {
                {
                    // Named arguments tie each local to its parameter. Same-typed inputs, such as
                    // the five Set<Long> holders or the boolean switches, cannot be swapped
                    // silently if applySettings reorders its parameters.
                    applySettings(
                        onConfirm = onConfirmLocal,
                        textFilter = tf,
                        initial = init,
                        viewKey = vk,
                        grouping = gr,
                        accountIds = aids,
                        payeeIds = pids,
                        categoryIds = cids,
                        projectIds = prj,
                        classIds = cls,
                        reconcile = rec,
                        showTransfers = stf,
                        showNoCategory = snc,
                        showZeroBalance = szb,
                        showPaired = spd,
                        showNested = sns,
                        showIncomeInPicker = sii,
                        showExpenseInPicker = sei,
                        convertCurrency = ccad,
                        showTotalsOnly = sto,
                        comparePrev = cmp,
                    )
                }
            }
        // The label comes from DesktopStrings.t, which is given both the Russian and the English
        // text for the button.
        Button(
            onClick = onClick,
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = accentGreen,
                ),
            content = { Text(DesktopStrings.t("Применить", "Apply")) },
        )
    }
}
