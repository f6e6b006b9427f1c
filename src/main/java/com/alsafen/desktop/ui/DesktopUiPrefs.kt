/*
 * Keeps desktop UI preferences in one properties file in the app data directory. Most getters
 * reread the whole file and fall back to a default when a key is missing or unparseable. Each
 * setter loads all keys, changes one and rewrites the whole file. Many setters remove the key when
 * the value equals the getter's default, so the file holds mostly non-default choices. Report
 * periods and settings are stored per report kind. The interface language goes through
 * DesktopLanguageStore with an extra copy under the home directory and is cached in memory.
 */
package com.alsafen.desktop.ui

import com.alsafen.desktop.platform.DesktopPaths
import com.alsafen.desktop.theme.DesktopThemeMode
import org.json.JSONObject
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.Properties

object DesktopUiPrefs {
    /** Кэш подписи классификации из открытой книги (на сессию). */
    @Volatile var bookClassificationLabel: String? = null

    /** Канонічний порядок груп рахунків. */
    private val defaultGroupOrder = listOf("CASH", "BANK", "CREDIT", "SAVINGS", "INVESTMENT")

    /**
     * The data directory is created on demand, so the first save does not fail for lack of a
     * parent directory.
     */
    private fun prefsFile(): Path {
        val dir = DesktopPaths.dataDir()
        if (!Files.exists(dir)) Files.createDirectories(dir)
        return dir.resolve("desktop-ui.properties")
    }

    private fun loadProps(): Properties {
        val p = Properties()
        val f = prefsFile()
        // With no file yet, the Properties stay empty and every getter returns its default.
        if (Files.exists(f)) Files.newInputStream(f).use { p.load(it) }
        return p
    }

    private fun saveProps(props: Properties) {
        val f = prefsFile()
        // The whole file is replaced with every key in props, so callers must pass the full set
        // they loaded, not only the changed key.
        Files.newOutputStream(f).use { props.store(it, "Alsafen desktop UI") }
    }

    enum class AccountFilter { ALL, OPEN, FAVORITE }

    fun accountFilter(): AccountFilter {
        // Matching is case-sensitive: "open", "foo" or a missing key all give OPEN.
        val raw = loadProps().getProperty("accountFilter", "OPEN")
        return when (raw) {
            "ALL" -> AccountFilter.ALL
            "FAVORITE" -> AccountFilter.FAVORITE
            else -> AccountFilter.OPEN
        }
    }

    fun setAccountFilter(filter: AccountFilter) {
        val p = loadProps()
        p.setProperty("accountFilter", filter.name)
        saveProps(p)
    }

    /** Подпись «классификации»: из книги, иначе локальная, иначе по умолчанию. */
    fun classificationLabel(): String {
        val fromBook = bookClassificationLabel
        val local = loadProps().getProperty("classificationLabel", "") ?: ""
        return resolveClassificationLabel(fromBook, local, DesktopStrings.classification())
    }

    /**
     * Книга має пріоритет: при заданому book локальне значення з desktop-ui.properties НЕ перевизначає мітку.
     */
    fun resolveClassificationLabel(book: String?, local: String, default: String): String {
        // A non-null book label wins even when blank: book "  " with local "Tags" gives the
        // default, not "Tags".
        if (book != null) {
            val b = book.trim()
            return if (b.isBlank()) default else b
        }
        val l = local.trim()
        return if (l.isBlank()) default else l
    }

    /** Мітка категорій з root бекапу/відкритої книги (лише `classificationFieldLabel`). */
    fun classificationLabelFromBackup(root: JSONObject): String? {
        // Null is returned both for a missing key and for an explicit JSON null, which lets
        // resolveClassificationLabel fall through to the local value.
        val n = if (root.has("classificationFieldLabel") && !root.isNull("classificationFieldLabel"))
            root.optString("classificationFieldLabel") else null
        return n
    }

    /** Стандартні назви («Классификация» / «Classification») нормалізуються в порожній рядок. */
    fun normalizeClassificationLabel(label: String): String {
        // Example: " classification " gives "", while "Tags" stays "Tags".
        val t = label.trim()
        return if (t.equals("Классификация", ignoreCase = true) ||
            t.equals("Classification", ignoreCase = true)
        ) "" else t
    }

    fun setClassificationLabel(label: String) {
        val p = loadProps()
        val trimmed = label.trim()
        // The same standard names as normalizeClassificationLabel are dropped, so the getter falls
        // back to DesktopStrings.classification() instead of storing a fixed-language word.
        if (trimmed.isBlank() || trimmed.equals("Классификация", ignoreCase = true) ||
            trimmed.equals("Classification", ignoreCase = true)
        ) p.remove("classificationLabel")
        else p.setProperty("classificationLabel", trimmed)
        saveProps(p)
    }

    fun getDefaultGroupOrder(): List<String> = defaultGroupOrder

    /** Порядок груп рахунків; порожнє = [defaultGroupOrder]. Невідомі пропускаються. */
    fun groupOrder(): List<String> {
        // Stored as comma-separated group names; parsing uppercases each token, so hand-edited
        // lowercase values still match.
        val raw = loadProps().getProperty("groupOrder", "")?.trim().orEmpty()
        if (raw.isBlank()) return defaultGroupOrder
        val parsed = raw.split(",")
            .map { it.trim().uppercase() }
            .filter { it.isNotBlank() }
        // Keep only known; append not-listed defaults in canonical order.
        val known = defaultGroupOrder.toSet()
        val filtered = parsed.filter { it in known }.distinct()
        // Example: "bank, foo, BANK, cash" parses to BANK, FOO, BANK, CASH, filters to BANK, CASH,
        // then appends CREDIT, SAVINGS, INVESTMENT, so the result always lists all five groups
        // once.
        return filtered + defaultGroupOrder.filter { it !in filtered }
    }

    fun setGroupOrder(order: List<String>) {
        val p = loadProps()
        val known = defaultGroupOrder.toSet()
        // Unlike groupOrder, tokens here are not trimmed, so " bank" is dropped and its group goes
        // to the canonical tail.
        val cleaned = order.map { it.uppercase() }.filter { it in known }.distinct()
        val full = cleaned + defaultGroupOrder.filter { it !in cleaned }
        // An order equal to the canonical one removes the key, so the file only stores custom
        // orders.
        if (full == defaultGroupOrder) p.remove("groupOrder")
        else p.setProperty("groupOrder", full.joinToString(","))
        saveProps(p)
    }

    /** null = все рахунки; пустий сет = жоден. */
    fun balanceReportAccountIds(): Set<Long>? {
        // A missing key means all accounts (null), while a stored empty string means none; tokens
        // that are not numbers are silently skipped.
        val raw = loadProps().getProperty("balanceReportAccountIds", null) ?: return null
        if (raw.isBlank()) return emptySet()
        return raw.split(",").mapNotNull { it.trim().toLongOrNull() }.toSet()
    }

    fun setBalanceReportAccountIds(ids: Set<Long>) {
        val p = loadProps()
        // An empty set is written as "", which reads back as "no accounts", not null; only
        // resetLedgerIdSelections removes the key again.
        p.setProperty("balanceReportAccountIds", ids.sorted().joinToString(","))
        saveProps(p)
    }

    /** false = таблица, true = диаграмма. */
    fun balanceReportChartView(): Boolean =
        loadProps().getProperty("balanceReportChartView", "false").equals("true", ignoreCase = true)

    fun setBalanceReportChartView(chart: Boolean) {
        val p = loadProps()
        // False removes the key, which the getter reads as its default, table view.
        if (chart) p.setProperty("balanceReportChartView", "true") else p.remove("balanceReportChartView")
        saveProps(p)
    }

    /** LEGEND (по умолч.) или AROUND. */
    fun pieLabelModeAround(): Boolean =
        loadProps().getProperty("pieLabelMode", "LEGEND").equals("AROUND", ignoreCase = true)

    fun setPieLabelModeAround(around: Boolean) {
        val p = loadProps()
        // Both values are written explicitly, even the LEGEND default.
        p.setProperty("pieLabelMode", if (around) "AROUND" else "LEGEND")
        saveProps(p)
    }

    /** versionCode релиза, уведомление о котором пользователь отклонил. */
    fun dismissedDesktopVersionCode(): Int =
        loadProps().getProperty("dismissedDesktopVersionCode", "0").toIntOrNull() ?: 0

    fun setDismissedDesktopVersionCode(code: Int) {
        val p = loadProps()
        p.setProperty("dismissedDesktopVersionCode", code.toString())
        saveProps(p)
    }

    /**
     * Период, сохранённый для экрана отчёта. null = ещё не выбирали.
     * Ключ — id вида отчёта, поэтому запоминание независимо по экранам.
     */
    fun reportPeriod(reportKind: String): String? =
        loadProps().getProperty("reportPeriod_$reportKind")?.takeIf { it.isNotBlank() }

    fun setReportPeriod(reportKind: String, period: String) {
        val p = loadProps()
        // A blank period is stored as is, but reportPeriod treats it as not yet chosen.
        p.setProperty("reportPeriod_$reportKind", period)
        saveProps(p)
    }

    /**
     * Сбросить сохранённые выборы ID: список счетов баланса и ключи `selected*Ids`
     * в каждой `reportSettings_*`. Сохранённые периоды (`reportPeriod_*`) не трогаем.
     */
    fun resetLedgerIdSelections() {
        val p = loadProps()
        p.remove("balanceReportAccountIds")
        // Only reportSettings_ entries are rewritten; reportPeriod_ and other keys are left
        // untouched.
        val keys = p.stringPropertyNames().filter { it.startsWith("reportSettings_") }
        for (k in keys) {
            val raw = p.getProperty(k) ?: continue
            // Entries whose value is not valid JSON are skipped and kept unchanged.
            val o = runCatching { JSONObject(raw) }.getOrNull() ?: continue
            // The filter copies the matching names into a list first, so removing keys does not
            // change keySet while it is being iterated.
            for (key in o.keySet().filter { it.startsWith("selected") && it.endsWith("Ids") }) {
                o.remove(key)
            }
            p.setProperty(k, o.toString())
        }
        saveProps(p)
    }

    /** Сохранённые настройки отчёта как JSON — по id вида отчёта. */
    fun reportSettingsJson(reportKind: String): String? =
        loadProps().getProperty("reportSettings_$reportKind")?.takeIf { it.isNotBlank() }

    fun setReportSettingsJson(reportKind: String, json: String) {
        val p = loadProps()
        // Saving blank JSON deletes the entry, so reportSettingsJson then returns null.
        if (json.isBlank()) p.remove("reportSettings_$reportKind")
        else p.setProperty("reportSettings_$reportKind", json)
        saveProps(p)
    }

    /** Режим темы (см. [DesktopThemeMode]); по умолч. тёмная. Глобальный, не на книгу. */
    fun themeMode(): DesktopThemeMode =
        when (loadProps().getProperty("themeMode", "DARK")) {
            "LIGHT" -> DesktopThemeMode.LIGHT
            "SYSTEM" -> DesktopThemeMode.SYSTEM
            else -> DesktopThemeMode.DARK
        }

    fun setThemeMode(mode: DesktopThemeMode) {
        val p = loadProps()
        // DARK is the getter's default, so choosing it removes the key.
        if (mode == DesktopThemeMode.DARK) p.remove("themeMode") else p.setProperty("themeMode", mode.name)
        saveProps(p)
    }

    /** Время последнего обновления курсов валют (epoch millis); 0 = ещё не обновляли. */
    fun lastCurrencyUpdateMillis(): Long =
        loadProps().getProperty("lastCurrencyUpdateMillis", "0").toLongOrNull() ?: 0L

    fun setLastCurrencyUpdateMillis(millis: Long) {
        val p = loadProps()
        p.setProperty("lastCurrencyUpdateMillis", millis.toString())
        saveProps(p)
    }

    /** Словари: запомнённая вкладка; null = первая. */
    fun refsSection(): String? =
        loadProps().getProperty("refsSection")?.takeIf { it.isNotBlank() }

    fun setRefsSection(section: String) {
        val p = loadProps()
        p.setProperty("refsSection", section)
        saveProps(p)
    }

    // --- Мова інтерфейсу (глобально, як тема) ---

    private fun languageMirrorFile(): Path =
        Path.of(System.getProperty("user.home")).resolve(".alsafen").resolve("desktop-ui.properties")

    /**
     * Null means the language has not been read yet; the first read or setAppLanguage fills it.
     */
    @Volatile private var cachedLanguage: DesktopAppLanguage? = null

    /** Мова інтерфейсу; при помилці читання — SYSTEM. Кешується при першому читанні. */
    fun appLanguage(): DesktopAppLanguage {
        if (cachedLanguage == null) {
            // Any exception while reading yields SYSTEM, and that result is cached, so the store
            // is not read again until setAppLanguage.
            cachedLanguage = runCatching {
                DesktopLanguageStore.read(prefsFile(), languageMirrorFile())
            }.getOrDefault(DesktopAppLanguage.SYSTEM)
        }
        return cachedLanguage!!
    }

    /** Записати мову (і в дзеркальний файл). Кеш і [DesktopStrings.applyLocale] оновлено синхронно. */
    fun setAppLanguage(language: DesktopAppLanguage) {
        // The write comes first; if it throws, neither the cache nor the locale changes.
        DesktopLanguageStore.write(prefsFile(), languageMirrorFile(), language)
        cachedLanguage = language
        DesktopStrings.applyLocale()
    }

    // --- Скло ---

    /** Непрозорість затемнення шибки 10..100%. */
    fun glassAlphaPercent(): Int =
        loadProps().getProperty("glassAlpha", "92").toIntOrNull()?.coerceIn(10, 100) ?: 92

    fun setGlassAlphaPercent(percent: Int) {
        val p = loadProps()
        // Values are clamped before saving, e.g. 150 becomes 100 and 3 becomes 10; the getter also
        // clamps hand-edited values and uses 92 for non-numbers.
        p.setProperty("glassAlpha", percent.coerceIn(10, 100).toString())
        saveProps(p)
    }

    /** Середина градієнта шибки 5..95%. */
    fun glassGradientMidPercent(): Int =
        loadProps().getProperty("glassGradientMid", "45").toIntOrNull()?.coerceIn(5, 95) ?: 45

    fun setGlassGradientMidPercent(percent: Int) {
        val p = loadProps()
        // Clamped to 5..95 both here and in the getter; 0 is stored as 5.
        p.setProperty("glassGradientMid", percent.coerceIn(5, 95).toString())
        saveProps(p)
    }

    /** Останнє вибране значення «Капітал» (OWN/EXTERNAL/DEBT); невідоме = OWN. */
    fun lastCapitalLabel(): String {
        // Lowercase input is accepted, e.g. "debt" gives DEBT, while any other value gives OWN.
        val v = (loadProps().getProperty("lastCapitalLabel", "OWN") ?: "").uppercase()
        return if (v in setOf("OWN", "EXTERNAL", "DEBT")) v else "OWN"
    }

    fun setLastCapitalLabel(label: String) {
        val p = loadProps()
        val v = label.uppercase()
        // Values are only uppercased, not checked, so "foo" is stored as FOO and read back as OWN.
        if (v == "OWN") p.remove("lastCapitalLabel") else p.setProperty("lastCapitalLabel", v)
        saveProps(p)
    }

    /** Останній напрям боргу (PAYABLE / RECEIVABLE). */
    fun lastDebtDirection(): String {
        val v = (loadProps().getProperty("lastDebtDirection", "PAYABLE") ?: "").uppercase()
        return if (v == "RECEIVABLE") "RECEIVABLE" else "PAYABLE"
    }

    fun setLastDebtDirection(direction: String) {
        val p = loadProps()
        // Anything other than RECEIVABLE, in any case, becomes PAYABLE, which is the default and
        // removes the key.
        val v = if (direction.equals("RECEIVABLE", ignoreCase = true)) "RECEIVABLE" else "PAYABLE"
        if (v == "PAYABLE") p.remove("lastDebtDirection") else p.setProperty("lastDebtDirection", v)
        saveProps(p)
    }

    /** Останній запит пошуку — глобально. */
    fun lastSearchQuery(): String =
        loadProps().getProperty("lastSearchQuery", "") ?: ""

    fun setLastSearchQuery(query: String) {
        val p = loadProps()
        // The query is trimmed and cut to 500 characters; an empty result removes the key.
        val q = query.trim().take(500)
        if (q.isEmpty()) p.remove("lastSearchQuery") else p.setProperty("lastSearchQuery", q)
        saveProps(p)
    }

    /** Виключати перекази з пошуку. */
    fun searchExcludeTransfers(): Boolean =
        loadProps().getProperty("searchExcludeTransfers", "false").equals("true", ignoreCase = true)

    fun setSearchExcludeTransfers(enabled: Boolean) {
        val p = loadProps()
        // Only true is stored; false removes the key, which the getter reads as false.
        if (!enabled) p.remove("searchExcludeTransfers") else p.setProperty("searchExcludeTransfers", "true")
        saveProps(p)
    }

    /** Після «Зберегти» лишати форму відкритою. */
    fun saveAndContinue(): Boolean =
        loadProps().getProperty("saveAndContinue", "false").equals("true", ignoreCase = true)

    fun setSaveAndContinue(enabled: Boolean) {
        val p = loadProps()
        // Stored the same way as searchExcludeTransfers: the key exists only while the option is
        // on.
        if (!enabled) p.remove("saveAndContinue") else p.setProperty("saveAndContinue", "true")
        saveProps(p)
    }
}
