package com.alsafen.desktop

import com.alsafen.desktop.ui.DesktopStrings

/** Russian text first, English second: the app's way of writing text ([DesktopStrings.t]). */
fun tr(ru: String, en: String): String = DesktopStrings.t(ru, en)
