/*
 * Fetches USD rates, turning any thrown exception into a null result.
 */
package com.alsafen.desktop

import com.alsafen.desktop.ledger.DesktopCurrencyRates

internal fun fetchUsdRatesOrNull(): Map<String, Double>? =
	runCatching { DesktopCurrencyRates.fetchUsdRates() }.getOrNull()
