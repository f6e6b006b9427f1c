/*
 * Turns Material Symbols names, passed around as strings, into Material icon vectors and draws
 * them. materialSymbols is a fixed lookup from snake_case names to icons. A few names differ from
 * their icon: "math" draws Functions, and some entries come from the auto-mirrored set, which
 * flips in right-to-left layouts. Lookup is exact and case-sensitive, so "Add" isn't found. A name
 * that isn't found falls back to the auto-mirrored HelpOutline question mark rather than failing.
 * Adding a symbol needs both its import and a map entry. MaterialSymbol draws the looked-up icon
 * at the given square size.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.AddLink
import androidx.compose.material.icons.filled.AddTask
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

/** Material Symbols names the screens use, drawn with the matching Material icons. */
private val materialSymbols: Map<String, ImageVector> = mapOf(
    "add" to Icons.Filled.Add,
    "add_circle" to Icons.Filled.AddCircle,
    "add_link" to Icons.Filled.AddLink,
    "add_task" to Icons.Filled.AddTask,
    "auto_awesome" to Icons.Filled.AutoAwesome,
    "chat_bubble" to Icons.Filled.ChatBubble,
    "check" to Icons.Filled.Check,
    "check_circle" to Icons.Filled.CheckCircle,
    "cleaning_services" to Icons.Filled.CleaningServices,
    "close" to Icons.Filled.Close,
    "cloud_off" to Icons.Filled.CloudOff,
    "content_paste" to Icons.Filled.ContentPaste,
    "delete" to Icons.Filled.Delete,
    "document_scanner" to Icons.Filled.DocumentScanner,
    "download" to Icons.Filled.Download,
    "edit" to Icons.Filled.Edit,
    "edit_note" to Icons.Filled.EditNote,
    "event" to Icons.Filled.Event,
    "fact_check" to Icons.AutoMirrored.Filled.FactCheck,
    "flash_on" to Icons.Filled.FlashOn,
    "folder_open" to Icons.Filled.FolderOpen,
    "folder_zip" to Icons.Filled.FolderZip,
    "language" to Icons.Filled.Language,
    "link" to Icons.Filled.Link,
    "lock" to Icons.Filled.Lock,
    "math" to Icons.Filled.Functions,
    "open_in_new" to Icons.AutoMirrored.Filled.OpenInNew,
    "play_arrow" to Icons.Filled.PlayArrow,
    "rate_review" to Icons.Filled.RateReview,
    "refresh" to Icons.Filled.Refresh,
    "replay" to Icons.Filled.Replay,
    "search" to Icons.Filled.Search,
    "security" to Icons.Filled.Security,
    "smart_toy" to Icons.Filled.SmartToy,
    "upload" to Icons.Filled.Upload,
    "warning" to Icons.Filled.Warning,
)

/** The icon for a Material Symbols name; an unknown name shows a plain question mark. */
fun materialSymbolIcon(name: String): ImageVector = materialSymbols[name] ?: Icons.AutoMirrored.Filled.HelpOutline

/** A Material Symbols glyph by its name ([material]), [iconSize] square. */
@Composable
fun MaterialSymbol(material: String, iconSize: Dp, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) {
    // contentDescription is the raw name, e.g. "check_circle", even when the name isn't found and
    // the question mark is shown. tint defaults to the surrounding LocalContentColor, so the icon
    // follows the content color of where it is placed.
    Icon(materialSymbolIcon(material), contentDescription = material, modifier = modifier.size(iconSize), tint = tint)
}
