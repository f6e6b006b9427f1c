package com.alsafen.desktop.theme

/** Theme mode selectable on desktop. */
enum class DesktopThemeMode { SYSTEM, LIGHT, DARK }
