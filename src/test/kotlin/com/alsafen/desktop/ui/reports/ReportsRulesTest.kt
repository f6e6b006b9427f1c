/*
 * Unit tests, without any UI, of the functions behind the Reports tab: export text, period
 * shifting, building settings from the tab's state, and storing settings in the book. Each test
 * works on reportsBook or JSON built from it. It checks the returned text, the state objects the
 * function changes, or the JSON handed to an apply lambda. TestHome.init runs before every test,
 * and the period preferences read back through DesktopUiPrefs are the ones shiftPeriod writes.
 */
package com.alsafen.desktop.ui.reports

import androidx.compose.runtime.mutableStateOf
import com.alsafen.desktop.TestHome
import com.alsafen.desktop.ledger.DateRange
import com.alsafen.desktop.ledger.DesktopReportPeriods
import com.alsafen.desktop.ledger.DesktopReportSettings
import com.alsafen.desktop.ledger.DesktopReports
import com.alsafen.desktop.ledger.LedgerSnapshotParser
import com.alsafen.desktop.ledger.RefsMutator
import com.alsafen.desktop.ledger.ReportPeriod
import com.alsafen.desktop.ui.DesktopUiPrefs
import com.alsafen.desktop.ui.PaneExportState
import com.alsafen.desktop.ui.ReportKind
import com.alsafen.desktop.ui.currentSettings
import com.alsafen.desktop.ui.persistReportSettings
import com.alsafen.desktop.ui.reportExportText
import com.alsafen.desktop.ui.shiftPeriod
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneId

class ReportsRulesTest {
    private val zone = ZoneId.systemDefault()
    /**
     * Start of the day in the system zone, as epoch milliseconds; a range ends one millisecond
     * before the next start.
     */
    private fun day(d: LocalDate) = d.atStartOfDay(zone).toInstant().toEpochMilli()

    @Before
    fun home() {
        TestHome.init()
    }

    @Test
    fun exportHoldsTheShownFigures() {
        val snapshot = LedgerSnapshotParser.parse(reportsBook())
        val range = DesktopReportPeriods.range(ReportPeriod.THIS_MONTH)
        // CSV by category for this month: Groceries shows 250 in the locale's two-decimal form,
        // and last month's 400 lunch is left out.
        val csv = reportExportText(ReportKind.BY_CATEGORY, false, snapshot, range, DesktopReportSettings(), PaneExportState(), "June")
        assertTrue(csv, csv.lines().any { it.contains("Groceries") && it.contains("%.2f".format(250.0)) })
        assertFalse(csv.contains("400"))
        val html = reportExportText(ReportKind.TRANSACTIONS, true, snapshot, range, DesktopReportSettings(), PaneExportState(), "June")
        // In the HTML transaction list, the milk expense appears signed as -250 and the 5000
        // salary appears as well.
        assertTrue(html.contains("<td>milk</td>") && html.contains("%.2f".format(-250.0)) && html.contains("%.2f".format(5000.0)))
    }

    @Test
    fun shiftingMovesACustomRangeByItsLengthAndRemembersThePeriod() {
        val start = LocalDate.of(2025, 3, 1)
        // A seven-day range: 1 March 00:00 up to 8 March 00:00 minus 1 ms.
        val custom = mutableStateOf(DateRange(day(start), day(start.plusDays(7)) - 1))
        val period = mutableStateOf(ReportPeriod.CUSTOM)
        val useToday = mutableStateOf(true)
        val kind = mutableStateOf(ReportKind.CAPITAL)
        shiftPeriod(custom.value, custom, period, useToday, kind, 1)
        // A step of +1 moves the range by its own length: 8 March up to 15 March minus 1 ms.
        assertEquals(DateRange(day(start.plusDays(7)), day(start.plusDays(14)) - 1), custom.value)
        assertFalse(useToday.value)
        assertEquals("CUSTOM", DesktopUiPrefs.reportPeriod("CAPITAL"))
        period.value = ReportPeriod.THIS_MONTH
        // A named period is stepped instead: THIS_MONTH with -1 becomes LAST_MONTH, both in state
        // and in the CAPITAL preference.
        shiftPeriod(DesktopReportPeriods.range(ReportPeriod.THIS_MONTH), custom, period, useToday, kind, -1)
        assertEquals(ReportPeriod.LAST_MONTH, period.value)
        assertEquals("LAST_MONTH", DesktopUiPrefs.reportPeriod("CAPITAL"))
    }

    @Test
    fun currentSettingsJoinPeriodFiltersTotalsAndStatuses() {
        val snapshot = LedgerSnapshotParser.parse(reportsBook())
        val range = DesktopReportPeriods.range(ReportPeriod.THIS_MONTH)
        val filters = DesktopReportSettings(textFilter = "milk", grouping = "days", viewType = "График")
        // The CUSTOM period and the true flag come back as periodIsCustom and showTotalsOnly;
        // grouping, view type and text filter are copied from filters.
        val s = currentSettings(range, 0L, ReportKind.BY_PAYEE, range, ReportPeriod.CUSTOM, true, setOf("NONE"), false, filters)
        assertEquals("BY_PAYEE" to range, s.reportType to s.toDateRange())
        assertTrue(s.periodIsCustom && s.showTotalsOnly)
        assertEquals(listOf("days", "График", "milk"), listOf(s.grouping, s.viewType, s.textFilter))
        // With the milk text filter, only transaction 1 is left for the report.
        assertEquals(listOf(1L), DesktopReports.forReports(snapshot, range, s.selectedReconcileStatuses, s).map { it.id })
    }

    @Test
    fun settingsGoToTheOpenSavedReportElseToTheReportType() {
        var out = ""
        val apply = { j: String, _: String -> out = j }
        val book = RefsMutator.upsertSavedReport(reportsBook(), "r1", "Mine", "BY_PAYEE")
        val s = DesktopReportSettings(reportType = "BY_PAYEE", textFilter = "x")
        // With saved report r1 open, the settings go into that report and nothing is written under
        // reportSettings.
        persistReportSettings(apply, book, "r1", false, s)
        assertEquals("x", JSONObject(out).getJSONArray("savedReports").getJSONObject(0).getJSONObject("settings").getString("textFilter"))
        assertFalse(JSONObject(out).getJSONObject("reportSettings").has("BY_PAYEE"))
        out = ""
        // No open report and true: apply is never called, so out stays empty.
        persistReportSettings(apply, book, "", true, s)
        assertEquals("", out)
        // No open report and false: the settings are stored under the report type.
        persistReportSettings(apply, book, "", false, s)
        assertEquals("x", JSONObject(out).getJSONObject("reportSettings").getJSONObject("BY_PAYEE").getString("textFilter"))
    }
}
