/*
 * Two sort directions for transaction reports: descending or ascending.
 */
package com.alsafen.desktop.ui

internal enum class TxReportSort { DESC, ASC }
