/*
 * Holds plain mutable settings for balances, plan-fact and forecast outputs, each given a default
 * when an instance is created.
 */
package com.alsafen.desktop.ui

import com.alsafen.desktop.ledger.DesktopBudgetPeriod
import java.time.LocalDate

internal class PaneExportState {
    /**
     * Both dates take today's date once, at construction, and do not follow the clock afterwards.
     */
    var balancesDate: LocalDate = LocalDate.now()
    var balancesIds: Set<Long>? = DesktopUiPrefs.balanceReportAccountIds()
    var planFactPeriod: DesktopBudgetPeriod = DesktopBudgetPeriod.MONTH
    var planFactDate: LocalDate = LocalDate.now()
    var forecastAccountId: Long? = null
    var forecastDays: Int = 30
}
