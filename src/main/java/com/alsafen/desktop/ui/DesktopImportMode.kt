/*
 * Offers two import choices, ADD or REPLACE; the enum holds no behavior itself.
 */
package com.alsafen.desktop.ui

enum class DesktopImportMode { ADD, REPLACE }
