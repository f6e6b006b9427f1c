/*
 * Five main-window tabs, each mapped to a title from DesktopStrings and a Material icon.
 */
package com.alsafen.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import com.alsafen.desktop.ui.DesktopStrings

internal enum class MainTab {
    HOME,
    ACCOUNTS,
    REFERENCES,
    REPORTS,
    SETTINGS,
    /**
     * The semicolon ends the constant list so the member functions below can follow.
     */
    ;

    /**
     * The when has no else branch, so a new constant will not compile until it gets a title.
     */
    fun title(): String =
        when (this) {
            HOME -> DesktopStrings.tabHome()
            ACCOUNTS -> DesktopStrings.tabAccounts()
            REFERENCES -> DesktopStrings.tabReferences()
            REPORTS -> DesktopStrings.tabReports()
            SETTINGS -> DesktopStrings.tabSettings()
        }

    /**
     * REFERENCES uses the auto-mirrored list icon, which flips in right-to-left layouts.
     */
    fun icon(): ImageVector =
        when (this) {
            HOME -> Icons.Default.Home
            ACCOUNTS -> Icons.Default.Person
            REFERENCES -> Icons.AutoMirrored.Filled.List
            REPORTS -> Icons.Default.Assessment
            SETTINGS -> Icons.Default.Settings
        }
}
