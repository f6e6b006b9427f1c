package com.alsafen.desktop.ui

import java.text.Collator
import java.util.Locale

/**
 * Date-aware comparator for user-visible names.
 *
 * Names that both start with a Cyrillic letter are ordered by a Russian Collator, names
 * that both start with a Latin letter by a US Collator; otherwise Cyrillic names come
 * first and the rest compare case-insensitively. Plain collation gets date-like labels
 * wrong:
 *
 *   - "25 н." sorts BEFORE "9 н." (the number is compared as text)
 *   - "2026:апрель:16 н." sorts BEFORE "2026:март:30 н."
 *
 * So when both labels are date-like (any segment being a year, a month name, or "N н"/week)
 * we parse out numeric components and compare those as numbers instead, with the
 * lowercased name as a tie-breaker. Date-like labels precede other names, which keep
 * the locale ordering above.
 *
 * Months map to 1..12 so calendar order ≠ alphabetical (Август after Апрель, December
 * after April), which plain string sort can't express. Weeks are numeric.
 */
object DisplaySort {

  /** Russian/English + genitive forms, lowercased → month number (1..12). */
  private val monthIndex: Map<String, Int> = buildMap {
    // Later lists overwrite earlier keys; "may" appears in both English lists and maps to 5 either
    // way.
    fun add(names: List<String>) = names.forEachIndexed { i, n -> put(n.lowercase(), i + 1) }
    add(listOf("январь", "февраль", "март", "апрель", "май", "июнь", "июль",
      "август", "сентябрь", "октябрь", "ноябрь", "декабрь"))
    // genitive variants ("марта", "мая", "июня"…) and short forms
    add(listOf("января", "февраля", "марта", "апреля", "мая", "июня", "июля",
      "августа", "сентября", "октября", "ноября", "декабря"))
    add(listOf("january", "february", "march", "april", "may", "june", "july",
      "august", "september", "october", "november", "december"))
    add(listOf("jan", "feb", "mar", "apr", "may", "jun", "jul",
      "aug", "sep", "oct", "nov", "dec"))
  }

  /** "16 н." / "25 н" → 16 / 25. */
  private val weekRegex = Regex("""(?i)^(\d+)\s*н\.?$""")
  /** Plain year like "2026". */
  private val yearRegex = Regex("""^(19|20)\d{2}$""")

  /** Missing components are 0. */
  private data class DateKey(val year: Int, val month: Int, val week: Int)

  private val localeOnly: Comparator<String> = Comparator { a, b ->
    val ca = a.firstOrNull() ?: return@Comparator a.compareTo(b)
    val cb = b.firstOrNull() ?: return@Comparator a.compareTo(b)
    // Ё and ё lie outside the А..я code range, so they are checked separately.
    val aCyr = ca in 'А'..'я' || ca == 'Ё' || ca == 'ё'
    val bCyr = cb in 'А'..'я' || cb == 'Ё' || cb == 'ё'
    // This range also spans the six ASCII symbols between 'Z' and 'a', so "_x" counts as Latin.
    val aLat = ca in 'A'..'z'
    val bLat = cb in 'A'..'z'
    when {
      aCyr && bCyr -> Collator.getInstance(Locale.forLanguageTag("ru")).compare(a, b)
      aLat && bLat -> Collator.getInstance(Locale.US).compare(a, b)
      // For mixed scripts, a Cyrillic-initial name precedes any other, whatever that name starts
      // with.
      aCyr && !bCyr -> -1   // Cyrillic first
      !aCyr && bCyr -> 1
      else -> a.compareTo(b, ignoreCase = true)
    }
  }

  /** The comparator: date-aware, else locale collation. */
  val comparator: Comparator<String> = Comparator { a, b ->
    val ka = parseDateLike(a)
    val kb = parseDateLike(b)
    // Applies only when both names are date-like; a date-like name precedes a plain one.
    if (ka != null && kb != null) {
      // "2026:март:30 н." keys as (2026,3,30), so it precedes "2026:апрель:16 н." (2026,4,16); "9
      // н." (0,0,9) precedes "25 н." (0,0,25).
      compareValuesBy(ka, kb, { it.year }, { it.month }, { it.week })
        .takeIf { it != 0 } ?: a.lowercase().compareTo(b.lowercase())
    } else if (ka != null || kb != null) {
      if (ka != null) -1 else 1
    } else {
      localeOnly.compare(a, b)
    }
  }

  /** Sort key selector for structured items (bare name). */
  fun <T> byName(nameOf: (T) -> String): Comparator<T> = Comparator { a, b -> comparator.compare(nameOf(a), nameOf(b)) }

  fun sortedNames(names: List<String>): List<String> = names.sortedWith(comparator)

  fun <T> sortedByName(items: List<T>, nameOf: (T) -> String): List<T> = items.sortedWith(byName(nameOf))

  /**
   * Parse date-like naming into (year, month, week) so components compare
   * numerically. Handles "2026", "апрель", "2026:апрель:16 н.". Returns
   * null if no recognizable date component — caller falls back to locale ordering.
   */
  private fun parseDateLike(name: String): DateKey? {
    val t = name.trim()
    if (t.isEmpty()) return null
    val parts = t.split(Regex("""\s*[:/|]\s*""")).map { it.trim() }.filter { it.isNotEmpty() }
    // Absent components stay 0, so "2026" sorts before "2026:январь".
    var y = 0
    var m = 0
    var w = 0
    var sawDate = false
    // In a multi-part name, unrecognised parts are skipped, so "2026:отчёт" keys as (2026,0,0). A
    // repeated component keeps its last value.
    for (p in parts) {
      when {
        // Only 1900–2099 count as years, so "2150" alone is not date-like.
        yearRegex.matches(p) -> { y = p.toInt(); sawDate = true }
        p.lowercase() in monthIndex -> { m = monthIndex.getValue(p.lowercase()); sawDate = true }
        weekRegex.matches(p) -> { w = weekRegex.matchEntire(p)!!.groupValues[1].toInt(); sawDate = true }
        else -> {
          // A single unrecognised part means the name isn't date-like.
          if (parts.size == 1) return null
        }
      }
    }
    return if (sawDate) DateKey(y, m, w) else null
  }
}
