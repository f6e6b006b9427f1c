package com.alsafen.desktop.ui

/** A titled group of report kinds. */
internal data class ReportGroup(val title: String, val kinds: List<ReportKind>)
