/*
 * Wraps a per-payee content-type function as an index lookup into the given payee list.
 */
package com.alsafen.desktop.ui

import com.alsafen.desktop.ledger.DesktopPayee

private class PayeesContentType(
    private val contentType: (DesktopPayee) -> Any?,
    private val items: List<DesktopPayee>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
