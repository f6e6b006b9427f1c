package com.alsafen.desktop.ui

/** A titled group of report kinds. */
private data class ReportGroup(val title: String, val kinds: List<ReportKind>)
