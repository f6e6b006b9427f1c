/*
 * Setting either highlight id recomposes readers, since both are Compose state; the other two
 * fields do not.
 */
package com.alsafen.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class JournalHighlight {
    var highlightId by mutableStateOf<Long?>(null)
    var highlightGroupId by mutableStateOf<String?>(null)
    var pendingEditId: Long? = null
    var knownIds: Set<Long>? = null
}
