package com.alsafen.desktop.ui

/** Desktop app version. */
const val DESKTOP_APP_VERSION = "0.3.28"
