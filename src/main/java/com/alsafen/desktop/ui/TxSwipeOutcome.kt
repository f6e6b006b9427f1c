/*
 * TxSwipeLogic.outcome returns one of these for a released row drag: nothing, navigate or delete.
 */
package com.alsafen.desktop.ui

internal enum class TxSwipeOutcome { NONE, NAVIGATE, DELETE }
