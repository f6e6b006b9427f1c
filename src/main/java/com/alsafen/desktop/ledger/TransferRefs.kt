/*
 * Carries an optional payee id and project id, each paired with a name that defaults to empty.
 */
package com.alsafen.desktop.ledger

data class TransferRefs(
  val payeeId: Long? = null,
  val payeeName: String = "",
  val projectId: Long? = null,
  val projectName: String = "",
)
