package com.alsafen.desktop.ledger

/**
 * Per-transaction reconciliation state:
 *   NONE       = off/inactive
 *   CLEARED    = cleared, not yet reconciled
 *   RECONCILED = reconciled
 */
enum class ReconcileStatus {
    NONE, CLEARED, RECONCILED;

    /**
     * fromString reads this name back.
     */
    fun storageName(): String = name

    companion object {
        /**
         * Case-insensitive; null, empty or unknown text all become NONE, so stored values never
         * fail to parse.
         */
        fun fromString(raw: String?): ReconcileStatus =
            when (raw?.uppercase()) {
                "CLEARED" -> CLEARED
                "RECONCILED" -> RECONCILED
                else -> NONE
            }
    }
}

/** Clicking the active state deactivates it. */
fun ReconcileStatus.toggleReconcile(clicked: ReconcileStatus): ReconcileStatus =
    if (this == clicked) ReconcileStatus.NONE else clicked
