/*
 * Content-type function that returns null for every item, giving all items one type.
 */
package com.alsafen.desktop.ui

val TransactionsReportNoContentType: (Any?) -> Any? = { null }
