/*
 * Lists eight picker kinds as plain constants with no data attached.
 */
package com.alsafen.desktop.ui

internal enum class PickerKind { ACCOUNT, TO_ACCOUNT, PAYEE, CATEGORY, PROJECT, CLASSIFICATION, CAPITAL, DEBT_DIR }
