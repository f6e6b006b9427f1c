/*
 * Shows a transaction's attachments as a column of rounded bars and lets the user view, delete and
 * add files. The section keeps no attachment data of its own: the path list and the path-to-bytes
 * map come from the caller, and every change goes back through onPathsChange and onEntriesChange.
 * Adding runs pickFile. It either attaches the file at once through attachBytes or, when
 * DesktopAttachmentOptimizer.readBounds accepts the bytes, parks them in pendingCompress so
 * AttachmentCompressPreviewDialog can confirm them first. Viewing opens AttachmentViewerDialog at
 * a list index with previous and next stepping. Deleting asks for confirmation and then drops the
 * path from the list only.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.alsafen.desktop.ledger.DesktopAttachmentOptimizer
import com.alsafen.desktop.ledger.DesktopAttachmentPaths
import com.alsafen.desktop.theme.textMuted
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.nio.file.Paths
import javax.imageio.ImageIO

/**
 * Three pieces of local state drive the dialogs: the viewer index, the path awaiting delete
 * confirmation and the file awaiting compression preview. Each is null while its dialog is closed.
 * The parameters attachmentPaths and entries are read at composition time and captured by the
 * click lambdas, so every add or delete builds on the lists from the last recomposition.
 */
@Composable
fun TransactionAttachmentsSection(
    attachmentPaths: List<String>,
    entries: Map<String, ByteArray>,
    onPathsChange: (List<String>) -> Unit,
    onEntriesChange: (Map<String, ByteArray>) -> Unit,
    onSessionAdded: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    allowAdd: Boolean = true,
) {
    // Holds an index into attachmentPaths rather than a path, so it is checked again further down
    // in case the list shrank while the viewer was open.
    var viewIndex by remember { mutableStateOf<Int?>(null) }
    var pathToDelete by remember { mutableStateOf<String?>(null) }
    // Kept as the MutableState object itself so that pickFile, a plain function outside
    // composition, can set it. The delegate on the next line reads and writes the same state.
    val pendingCompressState = remember { mutableStateOf<PendingCompress?>(null) }
    var pendingCompress by pendingCompressState

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // With no attachments a single bar is shown even when allowAdd is false. Its label then
        // reads "Attachments" and a click does nothing.
        if (attachmentPaths.isEmpty()) {
            AttachmentGlassBar(
                onClick = {
                    if (allowAdd) {
                        pickFile(
                            pendingCompressState,
                            onEntriesChange,
                            entries,
                            onPathsChange,
                            attachmentPaths,
                            onSessionAdded,
                        )
                    }
                },
            ) {
                Icon(
                    Icons.Default.AttachFile,
                    null,
                    Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    if (allowAdd) DesktopStrings.t("Прикрепить фото", "Attach photo") else DesktopStrings.t("Вложения", "Attachments"),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        } else {
            // One bar per path. The bytes may be missing from entries for a path; the thumbnail
            // then falls back to a placeholder icon and the caption shows the path instead of size
            // and dimensions.
            attachmentPaths.forEachIndexed { index, path ->
                val bytes = entries[path]
                // Clicking anywhere on the bar and clicking the eye button both open the viewer at
                // the same index.
                AttachmentGlassBar(onClick = { viewIndex = index }) {
                    AttachmentThumb(bytes, Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)))
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(DesktopStrings.t("Фото ${index + 1}", "Photo ${index + 1}"), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        if (bytes != null) {
                            Text(formatAttachmentMeta(bytes), color = textMuted, fontSize = 11.sp)
                        } else {
                            // For example "attachments/a1.jpg" is shown as "a1.jpg"; a path
                            // without that prefix is shown unchanged.
                            Text(path.removePrefix("attachments/"), color = textMuted, fontSize = 11.sp)
                        }
                    }
                    IconButton(onClick = { viewIndex = index }, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Default.Visibility, null, tint = MaterialTheme.colorScheme.primary)
                    }
                    // Only arms the confirmation dialog; nothing is removed until the user
                    // confirms.
                    IconButton(onClick = { pathToDelete = path }, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error)
                    }
                }
            }
            // Unlike the empty-state bar, the "Add more" bar is left out entirely when adding is
            // not allowed.
            if (allowAdd) {
                AttachmentGlassBar(
                    onClick = {
                        pickFile(
                            pendingCompressState,
                            onEntriesChange,
                            entries,
                            onPathsChange,
                            attachmentPaths,
                            onSessionAdded,
                        )
                    },
                ) {
                    Icon(
                        Icons.Default.Add,
                        DesktopStrings.t("Прикрепить фото", "Attach photo"),
                        Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(DesktopStrings.t("Добавить ещё", "Add more"), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f), fontSize = 13.sp)
                }
            }
        }
    }

    // Dismissing drops the picked file without attaching anything. Confirming clears the pending
    // state first and then attaches whatever bytes and name the dialog hands back, which may
    // differ from the source bytes.
    pendingCompress?.let { pending ->
        AttachmentCompressPreviewDialog(
            sourceBytes = pending.bytes,
            sourceName = pending.name,
            onDismiss = { pendingCompress = null },
            onConfirm = { bytes, name ->
                pendingCompress = null
                attachBytes(onEntriesChange, entries, onPathsChange, attachmentPaths, onSessionAdded, bytes, name)
            },
        )
    }

    // The index can be stale or point at a path whose bytes are not in entries. In either case the
    // viewer is not shown and the index is reset to null.
    viewIndex?.let { index ->
        val path = attachmentPaths.getOrNull(index)
        val bytes = path?.let { entries[it] }
        if (path != null && bytes != null) {
            AttachmentViewerDialog(
                bytes = bytes,
                title = DesktopStrings.t("${index + 1} из ${attachmentPaths.size}", "${index + 1} of ${attachmentPaths.size}"),
                meta = formatAttachmentMeta(bytes),
                onPrevious = if (index > 0) {
                    { viewIndex = index - 1 }
                } else {
                    null
                },
                onNext = if (index < attachmentPaths.lastIndex) {
                    { viewIndex = index + 1 }
                } else {
                    null
                },
                onDismiss = { viewIndex = null },
            )
        } else {
            viewIndex = null
        }
    }

    // Confirmation dialog for the path picked with a delete button. Cancel or dismissal only
    // clears pathToDelete.
    pathToDelete?.let { target ->
        Dialog(onDismissRequest = { pathToDelete = null }) {
            GlassCard(modifier = Modifier.widthIn(min = 320.dp, max = 440.dp)) {
                Text(DesktopStrings.t("Удалить фото?", "Delete photo?"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(
                    DesktopStrings.t(
                        "Файл будет удалён при сохранении транзакции.",
                        "The file will be removed when you save the transaction.",
                    ),
                    color = textMuted,
                    fontSize = 13.sp,
                )
                Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { pathToDelete = null }, modifier = Modifier.weight(1f)) { Text(DesktopStrings.t("Отмена", "Cancel")) }
                    // filterNot removes every occurrence of the target path, so duplicates go
                    // together. The entries map is not changed here, and the bytes stay under that
                    // key.
                    Button(
                        onClick = {
                            val remaining = attachmentPaths.filterNot { it == target }
                            onPathsChange(remaining)
                            pathToDelete = null
                        },
                        modifier = Modifier.weight(1f),
                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    ) { Text(DesktopStrings.t("Удалить", "Delete")) }
                }
            }
        }
    }
}

/**
 * A null onClick leaves the row without a click handler. Otherwise the whole padded row is the
 * click target, because clickable comes before padding in the chain.
 */
@Composable
private fun AttachmentGlassBar(onClick: (() -> Unit)?, content: @Composable RowScope.() -> Unit) {
    // clip comes first so the translucent background and the click ripple both keep the 14dp
    // rounded corners the border draws.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
            .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f), RoundedCornerShape(14.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(start = 12.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/**
 * Decoding is cached per bytes reference through remember(bytes). Null bytes, or bytes ImageIO
 * cannot decode, give a tinted box with an attach icon in the same size as the image.
 */
@Composable
fun AttachmentThumb(bytes: ByteArray?, modifier: Modifier = Modifier) {
    val bitmap = remember(bytes) { bytes?.let { decodeImageBitmap(it) } }
    if (bitmap != null) {
        Image(bitmap = bitmap, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
    } else {
        Box(modifier.background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f)), contentAlignment = Alignment.Center) {
            Icon(Icons.Default.AttachFile, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        }
    }
}

@Composable
fun AttachmentViewerDialog(
    bytes: ByteArray,
    title: String,
    meta: String = "",
    onPrevious: (() -> Unit)?,
    onNext: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // Bitmap, zoom and pan are all keyed on bytes, so stepping to another photo decodes it once
    // and resets scale to 1 and offset to zero.
    val bitmap = remember(bytes) { decodeImageBitmap(bytes) }
    var scale by remember(bytes) { mutableFloatStateOf(1f) }
    var offset by remember(bytes) { mutableStateOf(Offset.Zero) }

    // Turning off the platform default width lets the dark backdrop fill the whole window instead
    // of a dialog-sized card.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.92f)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(min = 480.dp, max = 1000.dp)
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(title, color = Color.White, fontWeight = FontWeight.SemiBold)
                if (meta.isNotBlank()) {
                    Text(meta, color = Color.White.copy(alpha = 0.65f), fontSize = 13.sp)
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 320.dp, max = 640.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Black)
                        .pointerInput(bytes) {
                            // Mouse wheel zooms, dragging pans.
                            awaitPointerEventScope {
                                // This loop lives as long as the pointerInput block, which
                                // restarts when bytes changes. Events with no pointer changes are
                                // skipped.
                                while (true) {
                                    val event = awaitPointerEvent()
                                    val change = event.changes.firstOrNull() ?: continue
                                    when (event.type) {
                                        PointerEventType.Scroll -> {
                                            // Each wheel step up, with a negative y delta,
                                            // multiplies scale by 1.1, and each step down divides
                                            // by 1.1. Two steps up give 1.21, and one up then one
                                            // down returns to 1.0. Scale is a running product with
                                            // no bounds applied here.
                                            scale *= if (change.scrollDelta.y < 0f) 1.1f else 1f / 1.1f
                                            change.consume()
                                        }
                                        // A move with the button held counts as a drag, and its
                                        // pixel delta is added to offset. Moves without a pressed
                                        // button pass through unconsumed.
                                        PointerEventType.Move -> if (change.pressed) {
                                            offset += change.positionChange()
                                            change.consume()
                                        }
                                    }
                                }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    if (bitmap != null) {
                        Image(
                            bitmap = bitmap,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(8.dp)
                                .graphicsLayer {
                                    // graphicsLayer applies zoom and pan at draw time around the
                                    // layer's centre, so the image's layout inside the padded box
                                    // never changes.
                                    scaleX = scale
                                    scaleY = scale
                                    translationX = offset.x
                                    translationY = offset.y
                                },
                            contentScale = ContentScale.Fit,
                        )
                    } else {
                        Text(DesktopStrings.t("Не удалось показать файл", "Could not display the file"), color = textMuted)
                    }
                }
                Text(
                    DesktopStrings.t("Колесо мыши — масштаб", "Mouse wheel to zoom"),
                    color = Color.White.copy(alpha = 0.45f),
                    fontSize = 12.sp,
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // Each button is enabled only when its callback is non-null, so the first and
                    // last photos cannot step past the ends of the list.
                    TextButton(onClick = { onPrevious?.invoke() }, enabled = onPrevious != null) { Text(DesktopStrings.t("Назад", "Previous")) }
                    TextButton(onClick = onDismiss) { Text(DesktopStrings.t("Закрыть", "Close")) }
                    TextButton(onClick = { onNext?.invoke() }, enabled = onNext != null) { Text(DesktopStrings.t("Далее", "Next")) }
                }
            }
        }
    }
}

/**
 * Builds a caption from the byte count and, if ImageIO can decode the bytes, the pixel size.
 * Thresholds are binary: 1023 bytes gives "1023 B", 1536 gives "1.5 KB" and 3145728 gives "3.0
 * MB". String.format uses the default locale, so the decimal separator may be a comma.
 */
fun formatAttachmentMeta(bytes: ByteArray): String {
    val sizeLabel = when {
        bytes.size < 1024 -> DesktopStrings.t("${bytes.size} Б", "${bytes.size} B")
        bytes.size < 1024 * 1024 -> DesktopStrings.t("${String.format("%.1f", bytes.size / 1024.0)} КБ", "${String.format("%.1f", bytes.size / 1024.0)} KB")
        else -> DesktopStrings.t("${String.format("%.1f", bytes.size / (1024.0 * 1024.0))} МБ", "${String.format("%.1f", bytes.size / (1024.0 * 1024.0))} MB")
    }
    // ImageIO.read returns null for formats it has no reader for, and runCatching turns decode
    // exceptions into null too. Either way the caption is just the size label.
    val bounds = runCatching { ImageIO.read(bytes.inputStream())?.let { "${it.width}×${it.height}" } }.getOrNull()
    return if (bounds != null) "$sizeLabel · $bounds" else sizeLabel
}

/**
 * Returns null instead of throwing when the bytes are not an image ImageIO can read. Callers show
 * a placeholder or a message in that case.
 */
fun decodeImageBitmap(bytes: ByteArray): ImageBitmap? =
    runCatching { ImageIO.read(bytes.inputStream())?.toComposeImageBitmap() }.getOrNull()

/**
 * Registers the bytes under a fresh key from DesktopAttachmentPaths.newPendingEntry and reports
 * that key three ways: as a new entry in the byte map, as a path appended to the end of the list
 * and through onSessionAdded. Both new collections are built from the captured entries and
 * attachmentPaths with plus, so the inputs themselves are not modified.
 */
private fun attachBytes(
    onEntriesChange: (Map<String, ByteArray>) -> Unit,
    entries: Map<String, ByteArray>,
    onPathsChange: (List<String>) -> Unit,
    attachmentPaths: List<String>,
    onSessionAdded: (String) -> Unit,
    bytes: ByteArray,
    fileName: String,
) {
    val pending = DesktopAttachmentPaths.newPendingEntry(fileName)
    onEntriesChange(entries + (pending to bytes))
    onPathsChange(attachmentPaths + pending)
    onSessionAdded(pending)
}

/** The file chooser the attach bar opens; null when cancelled. */
internal var chooseAttachmentFile: () -> File? = {
    val dialog = FileDialog(null as Frame?, DesktopStrings.t("Прикрепить фото", "Attach photo"), FileDialog.LOAD)
    dialog.isVisible = true
    val dir = dialog.directory
    val name = dialog.file
    if (dir == null || name == null) null else Paths.get(dir, name).toFile()
}

/**
 * Runs on the caller's thread and waits for the file dialog to close. Cancelling, picking
 * something that is not a regular file, or a read error all return without changing anything.
 */
private fun pickFile(
    pendingCompress: MutableState<PendingCompress?>,
    onEntriesChange: (Map<String, ByteArray>) -> Unit,
    entries: Map<String, ByteArray>,
    onPathsChange: (List<String>) -> Unit,
    attachmentPaths: List<String>,
    onSessionAdded: (String) -> Unit,
) {
    val file = chooseAttachmentFile() ?: return
    if (!file.isFile) return
    val bytes = runCatching { file.readBytes() }.getOrNull() ?: return
    // Bytes that readBounds accepts go to the compression preview instead of being attached as
    // they are. Anything else is attached at once under the chosen file's name.
    if (DesktopAttachmentOptimizer.readBounds(bytes) != null) {
        pendingCompress.value = PendingCompress(bytes = bytes, name = file.name)
    } else {
        attachBytes(onEntriesChange, entries, onPathsChange, attachmentPaths, onSessionAdded, bytes, file.name)
    }
}
