/*
 * Names four transaction modes: expense, income, transfer and edit.
 */
package com.alsafen.desktop.ui

enum class TxMode { EXPENSE, INCOME, TRANSFER, EDIT }
