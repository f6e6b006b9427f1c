/*
 * Pairs a Refs screen section with the id of one entity.
 */
package com.alsafen.desktop.ui

data class RefsHighlight(val section: RefsSection, val entityId: Long)
