package com.alsafen.desktop.ui

/** A compressed payload together with its name. */
internal data class PendingCompress(val bytes: ByteArray, val name: String)
