/*
 * SchedPick has twelve constants; declaration order fixes their ordinals.
 */
package com.alsafen.desktop.ui

internal enum class SchedPick { ACCOUNT, TO_ACCOUNT, PAYEE, CATEGORY, PROJECT, CLASSIFICATION, RECURRENCE, WEEKEND, CREATE_OFFSET, REMIND_OFFSET, NOTIFY_OFFSET, END_DATE }
