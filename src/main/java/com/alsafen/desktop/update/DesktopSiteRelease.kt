/*
 * Holds one desktop release as parsed from the remote update meta file.
 */
package com.alsafen.desktop.update

internal data class DesktopSiteRelease(
    val versionName: String,
    val versionCode: Int,
    val downloadUrl: String,
    val metaHasDesktop: Boolean,
)
