/*
 * Lists five fixed choices: account, payee, category, project, classification.
 */
package com.alsafen.desktop.ui

internal enum class SplitPick { ACCOUNT, PAYEE, CATEGORY, PROJECT, CLASSIFICATION }
