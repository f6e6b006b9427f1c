package com.alsafen.desktop

import com.alsafen.desktop.update.DesktopSiteRelease
import com.alsafen.desktop.update.DesktopSiteUpdate

/** Newer release, if any; null when the lookup fails. */
internal fun newerRelease(): DesktopSiteRelease? =
    runCatching { DesktopSiteUpdate.fetchNewerRelease() }.getOrNull()
