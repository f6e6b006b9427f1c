/*
 * Checks that text written by the ledger's exporters, and by outside tools, reads back into a book
 * with the expected rows and balances. Each test starts from the TestBook JSON and passes text
 * through DesktopCsvImporter, QifImport or OfxImport. It then reparses the returned backupJson
 * with TestBook to count rows and read balances. Add mode keeps the book's rows and appends to
 * them. Replace mode (replace or clearBefore set) keeps only what the text brings, so no opening
 * balance survives. JUnit makes a fresh instance for each test, so book and snap are never shared
 * between tests.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ledger.TestBook.CASH
import com.alsafen.desktop.ledger.TestBook.at
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Import (CSV presets, QIF, OFX; add and replace) and export (QIF, account CSV) through the book. */
class LedgerImportExportTest {
    private val book = TestBook.json()
    private val snap = TestBook.snapshot(book)

    /**
     * Lets the parser's preview pick the preset and column mapping, then imports the whole text
     * with that mapping, so each CSV here is read as its header is detected.
     */
    private fun csvImport(json: String, csv: String, replace: Boolean): DesktopImportResult {
        // Blank lines are dropped for the preview only; each literal ends in a newline, which
        // would otherwise leave an empty last line.
        val lines = csv.lines().filter { it.isNotBlank() }
        return DesktopCsvImporter.import(json, csv, CsvImportParser.readPreview(lines).suggestedMapping, replace, "Imported")
    }

    @Test
    fun accountCsvExportImportsBackInReplaceMode() {
        // With both bounds null, the whole Cash history is exported, splits included.
        val csv = AccountCsvExport.buildCsv(snap, CASH, null, null, includeSplits = true)
        assertEquals(CsvImportPreset.ANMONEY, CsvImportParser.readPreview(csv.lines().filter { it.isNotBlank() }).detectedPreset)
        assertEquals(2, csv.lines().count { it.startsWith("Cash;") }) // the pending row stays out
        // Replacing drops the opening 1000, so Cash holds just the two exported rows: −250 − 900 =
        // −1150.
        val r = csvImport(book, csv, replace = true)
        assertEquals(2, r.transactionsImported)
        val s = TestBook.snapshot(r.backupJson)
        assertEquals(-1150.0, s.accounts.single { it.name == "Cash" }.balance, 1e-9)
        assertEquals(setOf("Cash", "Card USD"), s.accounts.map { it.name }.toSet()) // named by the transfer row
        // The monthly template is not carried through a replace.
        assertTrue(s.scheduled.isEmpty())
        // From June 2 only the transfer leg is kept; the June 1 expense falls before the bound.
        val july = AccountCsvExport.buildCsv(snap, CASH, at(2024, 6, 2), null, includeSplits = true)
        assertEquals(1, july.lines().count { it.startsWith("Cash;") })
    }

    @Test
    fun standardZenMoneyAndCoinKeeperPresets() {
        // The first row spends 100 from Cash. The second moves 900 RUB out of Cash and 10 USD into
        // Card USD, and is read as one transfer.
        val zen = "date;categoryName;payee;comment;outcomeAccountName;outcome;outcomeCurrencyShortTitle;incomeAccountName;income;incomeCurrencyShortTitle\n" +
            "2024-06-03;Food;Shop;;Cash;100;RUB;Cash;0;RUB\n" +
            "2024-06-04;;;swap;Cash;900;RUB;Card USD;10;USD\n"
        val z = csvImport(book, zen, replace = false)
        assertEquals(2, z.transactionsImported)
        // Add mode: −150 − 100 − 900 = −1150 for Cash, and 10 + 10 = 20 for the card.
        assertEquals(-1150.0, TestBook.balance(z.backupJson, CASH), 1e-9)
        assertEquals(20.0, TestBook.balance(z.backupJson, TestBook.CARD_USD), 1e-9)
        // The unknown account name Wallet becomes a new account holding only its 15; Cash goes to
        // −150 − 70 = −220.
        val std = csvImport(book, "Account;Date;Amount;Category;Payee\nCash;07.06.2024;-70;Food;Shop\nWallet;08.06.2024;15;Salary;\n", replace = false)
        assertEquals(2, std.transactionsImported)
        assertEquals(-220.0, TestBook.balance(std.backupJson, CASH), 1e-9)
        assertEquals(15.0, TestBook.snapshot(std.backupJson).accounts.single { it.name == "Wallet" }.balance, 1e-9)
        // A bank's slash dates read day-first, padded or not.
        val slash = csvImport(book, "Account;Date;Amount;Category;Payee\nCash;3/4/2024;-5;Food;\nCash;03/05/2024;-5;Food;\n", replace = false)
        // Imported rows are appended, so the last two are the slash rows, dated at local midnight:
        // 3/4 gives April 3 and 03/05 gives May 3.
        assertEquals(listOf(at(2024, 4, 3, 0), at(2024, 5, 3, 0)), TestBook.rows(slash.backupJson).takeLast(2).map { it.optLong("date") })
        // Category text naming the other account turns two opposite rows into a transfer.
        val legs = csvImport(book, "Account;Date;Amount;Category;Payee\nCash;07.06.2024;-50;To account Card USD;\nCard USD;07.06.2024;50;From account Cash;\n", replace = false)
        val (out, into) = TestBook.rows(legs.backupJson).takeLast(2)
        // Each leg's linkedTransactionId must hold the other leg's id, hence the crossed order of
        // the expected list.
        assertEquals(listOf(into.optLong("id"), out.optLong("id")), listOf(out, into).map { it.optLong("linkedTransactionId") }) // the legs pair
        // An expense of 40 from Cash and an income of 500 into Cash give −150 − 40 + 500 = 310.
        val ck = "Дата;Тип;Из;В;Сумма;Валюта\n05.06.2024;Расход;Cash;Food;40;RUB\n06.06.2024;Доход;Salary;Cash;500;RUB\n"
        val c = csvImport(book, ck, replace = false)
        assertEquals(2, c.transactionsImported)
        assertEquals(310.0, TestBook.balance(c.backupJson, CASH), 1e-9)
    }

    @Test
    fun qifExportImportsBackAndQifTransfersPair() {
        // The pending row is removed first, so the export holds only the settled expense and the
        // transfer leg.
        val settled = TestBook.snapshot(LedgerMutator.deleteTransaction(book, 4L))
        val qif = QifExport.exportAccount(settled, TestBook.account(settled, CASH))
        assertTrue(qif.startsWith("!Account\nNCash\n"))
        val r = QifImport.import(book, qif, "Cash", clearBefore = true)
        assertEquals(2, r.transactionsImported)
        val cash = TestBook.snapshot(r.backupJson).accounts.single { it.name == "Cash" }
        assertEquals(-1150.0, cash.balance, 1e-9) // replace: no opening balance
        assertTrue(cash.allowOverdraft) // an import that leaves a balance below zero allows the overdraft
        // Dates are month first. The bracketed L line names an account, so the second entry
        // becomes a transfer with two legs, both with ids above the book's highest, 4.
        val add = QifImport.import(book, "!Type:Cash\nD06/10/2024\nT-20.00\nPKiosk\nLFood\n^\nD06/11/2024\nT-30.00\nL[Card USD]\n^\n", "Cash")
        assertEquals(2, add.transactionsImported)
        val rows = TestBook.rows(add.backupJson)
        // The minus sign of T is not stored; the row keeps amount 20.
        assertEquals("Kiosk", rows.single { it.optDouble("amount") == 20.0 }.optString("payeeName"))
        assertEquals(2, rows.count { it.optString("transferNote").isNotBlank() && it.optLong("id") > 4 })
        val card = QifParser.parse("!Account\nNCard\nTCCard\nL5000\n^\n!Type:CCard\nD06/10/2024\nT-10\nPShop\n^\n").single()
        assertEquals(null, card.category) // the header's L line is the card's limit
        // A slash before a two-digit year is the 1900s, an apostrophe the 2000s.
        val years = QifParser.parse("!Type:Cash\nD12/31/99\nT-1\n^\nD1/5'24\nT-2\n^\n").map { it.dateMillis }
        // at with hour 0 is midnight, the time the parser gives a QIF date.
        assertEquals(listOf(at(1999, 12, 31, 0), at(2024, 1, 5, 0)), years)
        // Marking Cash as exported sets isExported on its row 1.
        assertTrue(QifExport.markExported(book, CASH).let { TestBook.row(it, 1L)!!.optBoolean("isExported") })
    }

    @Test
    fun ofxImportSkipsAStatementLineSeenBefore() {
        // Field tags have no closing tags. The two lines give −150 − 12.50 + 100 = −62.5.
        val ofx = "<OFX><STMTTRN><TRNTYPE>DEBIT<DTPOSTED>20240612<TRNAMT>-12.50<FITID>A1<NAME>Cafe</STMTTRN>" +
            "<STMTTRN><TRNTYPE>CREDIT<DTPOSTED>20240613<TRNAMT>100.00<FITID>A2<NAME>Refund</STMTTRN></OFX>"
        val first = OfxImport.import(book, ofx, "Cash")
        assertEquals(2, first.transactionsImported)
        assertEquals(-62.5, TestBook.balance(first.backupJson, CASH), 1e-9)
        val again = OfxImport.import(first.backupJson, ofx, "Cash")
        // Feeding the same two statement lines into the imported book adds nothing and reports
        // both as skipped.
        assertEquals(0 to 2, again.transactionsImported to again.transactionsSkipped)
        val replaced = OfxImport.import(book, ofx, "Bank", clearBefore = true)
        // Replacing into a new account name leaves Bank as the only account; Cash and Card USD go.
        assertEquals(listOf("Bank"), TestBook.snapshot(replaced.backupJson).accounts.map { it.name })
    }
}
