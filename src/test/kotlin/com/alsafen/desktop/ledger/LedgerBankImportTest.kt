/*
 * Tests bank-import support and exchange rates on TestBook.json(), a JSON book that each mutator
 * takes and returns as a JSON string. Rates come from a local server started from
 * stubs/RatesServer.java, which reads a text file of code and rate lines; its URL reaches the app
 * through the alsafen.rates.url property. The other tests cover field-fill rule matching, built-in
 * and custom bank profiles with their parse templates, and reading a bank SMS both through the
 * template tester and through the notification parser.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.cloud.Loopback
import java.nio.file.Files
import java.nio.file.Path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Exchange rates from the stand-in, and the bank-import settings: field-fill rules, bank profiles, parse templates. */
class LedgerBankImportTest {
    private val book = TestBook.json()

    @Test
    fun ratesComeFromTheConfiguredServiceIntoTheBook() {
        val file = Files.createTempFile("rates", ".txt")
        // The rates are per 1 USD: 80 RUB and 0.8 EUR.
        Files.writeString(file, "USD 1\nRUB 80\nEUR 0.8\n")
        val port = Loopback.freePort()
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val server = Loopback.start(port, java, "stubs/RatesServer.java", port.toString(), file.toString())
        System.setProperty("alsafen.rates.url", "http://127.0.0.1:$port/v1/latest/USD")
        try {
            val rates = DesktopCurrencyRates.fetchUsdRates()
            assertEquals(0.8, rates.getValue("EUR"), 0.0)
            val applied = DesktopCurrencyRates.applyRates(book, rates)
            // The book's base is RUB, so USD's rate to base becomes 80.
            assertEquals(80.0, TestBook.snapshot(applied.backupJson).rateToBase("USD"), 1e-9)
            // Emptying the same file makes the next fetch fail with the app's empty-list message
            // as an IllegalStateException.
            Files.writeString(file, "")
            try {
                DesktopCurrencyRates.fetchUsdRates()
                fail("an empty rates list was accepted")
            } catch (e: IllegalStateException) {
                assertEquals(LedgerMessages.emptyRatesList(), e.message)
            }
        } finally {
            // Runs even when an assertion fails, so neither the server nor the property outlives
            // this test.
            server.destroy()
            System.clearProperty("alsafen.rates.url")
        }
    }

    @Test
    fun fieldFillRulesPickTheLongestMatch() {
        var json = FieldFillRulesMutator.upsert(book, DesktopFieldFillRule("r1", "Coffee", "coffee", payeeName = "Cafe"))
        json = FieldFillRulesMutator.upsert(json, DesktopFieldFillRule("r2", "Coffee house", "coffee house", categoryName = "Food"))
        val rules = TestBook.snapshot(json).fieldFillRules
        // Both rules match this text regardless of case; the longer key "coffee house" wins over
        // "coffee".
        assertEquals("r2", DesktopFieldFillMatcher.findBest(rules, "Покупка COFFEE HOUSE 12")!!.id)
        assertEquals("r1", DesktopFieldFillMatcher.findBest(rules, "coffee to go")!!.id)
        // Text matching no rule key gives null.
        assertNull(DesktopFieldFillMatcher.findBest(rules, "tea"))
        assertEquals(listOf("r2"), TestBook.snapshot(FieldFillRulesMutator.delete(json, "r1")).fieldFillRules.map { it.id })
    }

    @Test
    fun bankProfilesKeepTheBuiltInsAndDropACustomOneWithItsTemplates() {
        val builtIns = BankProfilesMutator.profilesOrBuiltIn(TestBook.snapshot(book))
        // With no saved profiles, the built-in list of seven entries is returned.
        assertEquals(7, builtIns.size)
        // The id is built from the name, giving custom_my_bank as checked below, and is made not
        // to clash with the ids passed in.
        val id = BankProfilesMutator.newCustomId("My Bank", builtIns.map { it.id }.toSet())
        var json = BankProfilesMutator.upsert(book, DesktopBankProfileRef(id, "My Bank", accountId = TestBook.CASH))
        // Adds the first preset template for the new profile, so that deleting the profile can be
        // seen to take it along.
        json = ParseTemplatesMutator.upsert(json, DesktopParseTemplatePresets.forProfile(id).first())
        assertTrue(BankProfilesMutator.profilesOrBuiltIn(TestBook.snapshot(json)).any { it.id == "custom_my_bank" })
        // Deleting a custom profile also removes the parse templates tied to it, leaving none
        // here.
        val dropped = TestBook.snapshot(BankProfilesMutator.deleteCustom(json, id))
        assertFalse(dropped.bankProfiles.any { it.id == id })
        assertTrue(dropped.parseTemplates.isEmpty())
    }

    @Test
    fun parseTemplateTestAndNotificationParser() {
        val sber = DesktopParseTemplatePresets.primaryForProfile("sber")!!
        val sms = "Покупка 1 500,00 RUB COFFEE HOUSE Остаток 10,00 RUB карта *1234"
        // The sber preset reads 1 500,00, with a space between thousands and a decimal comma, as
        // 1500.0, takes the merchant after the currency and the card digits after the asterisk.
        val hit = DesktopParseTemplateTester.test(sms, sber)!!
        assertEquals(1500.0, hit.amount, 0.0)
        assertEquals("EXPENSE", hit.type)
        assertEquals("COFFEE HOUSE", hit.merchant)
        assertEquals("1234", hit.cardHint)
        // A balance-only message matches no purchase pattern, so the tester returns null.
        assertNull(DesktopParseTemplateTester.test("Баланс 10,00 RUB", sber))
        // The parser is given a catalog that starts empty and holds only the sber template.
        val catalog = ParseTemplatesMutator.upsert("""{"catalogVersion":1,"templates":[]}""", sber)
        val parsed = DesktopNotificationParser.parse(sms, "", 0L, emptyMap(), catalog)
        // The parser gives cents with expenses negative: 1500.00 becomes -150000.
        assertEquals(listOf(-150000L), parsed.transactions.map { it.amountCents })
        // formatCents turns 150000 cents back into the bank's own style, 1 500,00.
        assertEquals("1 500,00", ParseTemplatesMutator.formatCents(150000))
        assertFalse(DesktopNotificationParser.parse("hello", "", 0L, emptyMap(), catalog).success)
    }
}
