package com.alsafen.desktop.ui

import com.alsafen.desktop.ledger.DesktopTableRow
import com.alsafen.desktop.ledger.DesktopTableRowKind

/**
 * Report charts for desktop: a table whose view type names a chart can be
 * shown as a pie instead of columns.
 *
 * Slices are built only from base rows, never from total or net rows, so the
 * same amount is not counted more than once.
 */
object DesktopReportCharts {

    fun isChartView(viewType: String): Boolean {
        // Matching ignores case and surrounding spaces.
        val v = viewType.trim()
        return v.equals("График", true) || v.equals("Chart", true) ||
            v.equals("chart", true) || v.equals("pie", true) || v.equals("Диаграмма", true)
    }

    /**
     * Build the pie from a tab's computed rows. With header rows: one slice
     * per header, holding the sum of the non-total rows beneath it.
     * Otherwise: one slice per level-0 row, with its nested rows added in.
     * Amounts are taken as absolute values.
     */
    fun pieSlicesFromTable(rows: List<DesktopTableRow>): List<DesktopPieSlice> {
        val hasGroups = rows.any { it.isHeader }
        val raw = if (hasGroups) collectHeaderGroups(rows) else collectTopLevel(rows)
        if (raw.isEmpty()) return emptyList()
        // The sort is stable, so equal amounts keep their table order.
        val sorted = raw.sortedByDescending { it.amount }
        val total = sorted.sumOf { it.amount }
        // Guards the division below.
        if (total <= 0.0) return emptyList()
        // Round percents so they sum to exactly 100 (largest remainder).
        val exact = sorted.map { it.amount * 100.0 / total }
        val percents = exact.map { it.toInt() }.toMutableList()
        var left = 100 - percents.sum()
        val byFrac = exact.mapIndexed { i, v -> i to (v - v.toInt()) }
            .sortedWith(compareByDescending<Pair<Int, Double>> { it.second }.thenBy { it.first })
        var cursor = 0
        while (left > 0 && byFrac.isNotEmpty()) {
            // Largest remainder in action: amounts 1, 1, 1 give 33.33 each, floors 33+33+33 = 99,
            // so the one leftover point goes to index 0, giving 34, 33, 33.
            percents[byFrac[cursor % byFrac.size].first]++
            left--; cursor++
        }
        return sorted.mapIndexed { i, s ->
            DesktopPieSlice(s.name, s.amount, percents[i], s.source)
        }
    }

    private data class PieRaw(val name: String, val amount: Double, val source: DesktopTableRow)

    private fun collectHeaderGroups(rows: List<DesktopTableRow>): List<PieRaw> {
        val out = mutableListOf<PieRaw>()
        var i = 0
        while (i < rows.size) {
            val hdr = rows[i]
            if (!hdr.isHeader) { i++; continue }
            // Sum the rows up to the next header or level-0 total/net line.
            var sum = 0.0
            var j = i + 1
            while (j < rows.size && !rows[j].isHeader &&
                !(rows[j].level == 0 && (rows[j].isTotal || rows[j].kind == DesktopTableRowKind.TOTAL || rows[j].kind == DesktopTableRowKind.NET))) {
                val row = rows[j]
                // Skip subtotal and net rows.
                if (!row.isTotal && !row.isHeader && row.kind != DesktopTableRowKind.TOTAL &&
                    row.kind != DesktopTableRowKind.NET) {
                    (row.total)?.let { if (it != 0.0) sum += it }
                }
                j++
            }
            // Signed rows in a group can cancel out, and a group that nets to zero gets no slice.
            if (sum != 0.0) out.add(PieRaw(hdr.label, kotlin.math.abs(sum), hdr))
            // Resume at the row that stopped the scan, so a following header starts its own group.
            i = j
        }
        return out
    }

    private fun collectTopLevel(rows: List<DesktopTableRow>): List<PieRaw> {
        val groups = LinkedHashMap<String, PieRaw>() // preserve first-seen order
        var lastRoot: String? = null
        for (row in rows) {
            if (row.isHeader || row.kind == DesktopTableRowKind.NET) continue
            if (row.isTotal || row.kind == DesktopTableRowKind.TOTAL) {
                // A level-0 total closes the current root, so later nested rows don't add into it.
                if (row.level == 0) lastRoot = null
                continue
            }
            val v = row.total ?: continue
            if (v == 0.0) continue
            if (row.level == 0) {
                // A repeated level-0 label replaces the earlier amount while keeping its
                // first-seen position.
                groups[row.label] = PieRaw(row.label, kotlin.math.abs(v), row)
                lastRoot = row.label
            } else if (lastRoot != null && groups.containsKey(lastRoot)) {
                val root = groups[lastRoot]!!
                groups[lastRoot] = root.copy(amount = root.amount + kotlin.math.abs(v))
            } else {
                // A nested row without a level-0 root becomes its own slice.
                groups[row.label] = PieRaw(row.label, kotlin.math.abs(v), row)
            }
        }
        return groups.values.filter { it.amount > 0.0 }
    }
}
