/*
 * Builds the import status text by handing DesktopStrings.t two variants of each phrase, the
 * second in English.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings

/**
 * RU/EN phrase pairs for the import status lines.
 */
internal object DesktopStringsImport {
    /**
     * summary appends err straight after the skipped count with no separator, so this fragment
     * begins with its own comma.
     */
    fun errorsSuffix(n: Int): String =
        DesktopStrings.t(", \u043e\u0448\u0438\u0431\u043e\u043a: $n", ", errors: $n")

    fun summary(
        accounts: Int,
        imported: Int,
        skipped: Int,
        err: String,
    ): String =
        DesktopStrings.t(
            "\u0441\u0447\u0435\u0442\u043e\u0432 +$accounts, \u0438\u043c\u043f\u043e\u0440\u0442 $imported, " +
                "\u043f\u0440\u043e\u043f\u0443\u0441\u043a $skipped$err",
            "accounts +$accounts, imported $imported, skipped $skipped$err",
        )
}
