/*
 * Which transactions a report covers: all, or only income, expense or transfers.
 */
package com.alsafen.desktop.ui

internal enum class TxReportType { ALL, INCOME, EXPENSE, TRANSFER }
