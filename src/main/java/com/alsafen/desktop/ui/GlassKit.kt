/*
 * Builds the shared glass look from Material 3 components. Panels paint the theme's panel colour
 * at some opacity, overlay the glass gradient and a hairline border, and provide the on-surface
 * content colour. Fields, buttons, menus and icon helpers wrap stock components in the kit's
 * accent and border colours. GlassCard and both panels read their gradient from DesktopUiPrefs,
 * and GlassCard also reads its opacity there, each time they compose. The text fields differ in
 * who holds the selection: the TextFieldValue overloads leave it to the caller, while the String
 * inline field keeps its own so the cursor survives parent updates.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.automirrored.filled.StickyNote2
import androidx.compose.material.icons.filled.Work
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.theme.GlassCardTokens
import com.alsafen.desktop.theme.LocalGlassPanel
import com.alsafen.desktop.theme.accentGreen
import com.alsafen.desktop.theme.accentRed
import com.alsafen.desktop.theme.glassBorder
import com.alsafen.desktop.theme.glassPanelBrush
import com.alsafen.desktop.theme.textMuted

// The shared glass UI kit: panels, fields, buttons and small helpers the screens and dialogs use.

/**
 * Rounded glass panel: the theme's panel colour at the user's glass opacity, the glass gradient on top,
 * a hairline border (green when [selected]) and 16 dp inner padding. Dialog bodies rely on that padding.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape is used for both the clip and the border, so the fill and the outline share the
    // same corners.
    val shape = RoundedCornerShape(GlassCardTokens.cornerRadius)
    // The percent setting becomes an alpha from 0 to 1; 80 gives 0.8.
    val alpha = DesktopUiPrefs.glassAlphaPercent() / 100f
    // Modifier order matters here. Clipping comes first so both backgrounds stay inside the
    // corners. clickable comes before padding so the padded edge also takes clicks. The 16 dp
    // padding comes last, insetting only the content.
    Column(
        modifier
            .clip(shape)
            .background(LocalGlassPanel.current.copy(alpha = alpha))
            .background(glassPanelBrush(DesktopUiPrefs.glassGradientMidPercent()))
            .border(if (selected) 1.5.dp else 1.dp, if (selected) accentGreen else glassBorder, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
    ) {
        // Like a Surface: text and icons inside take the theme's on-surface colour.
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface) { content() }
    }
}

/** How thick a [GlassSurface] looks: Ultra is the most opaque. */
enum class GlassMaterial(val alpha: Float) { Thin(0.75f), Regular(0.88f), Ultra(0.97f) }

/** Glass panel without inner padding, for bodies that lay out their own padding. */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    material: GlassMaterial = GlassMaterial.Regular,
    content: @Composable BoxScope.() -> Unit,
) {
    // The corners are 4 dp rounder than a GlassCard's.
    val shape = RoundedCornerShape(GlassCardTokens.cornerRadius + 4.dp)
    // Unlike GlassCard, the opacity here comes from [material] rather than the user setting. There
    // is no padding and no click handling.
    Box(
        modifier
            .clip(shape)
            .background(LocalGlassPanel.current.copy(alpha = material.alpha))
            .background(glassPanelBrush(DesktopUiPrefs.glassGradientMidPercent()))
            .border(1.dp, glassBorder, shape),
    ) {
        // Content inside takes the on-surface colour, the same as in GlassCard.
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface) { content() }
    }
}

/** Column that scrolls vertically with a visible scrollbar on its right edge. */
@Composable
fun ScrollableColumnWithBar(
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One scroll state drives both the column and the scrollbar, so they move together.
    val state = rememberScrollState()
    Box(modifier) {
        // The 12 dp end padding keeps the content from sitting under the scrollbar.
        Column(
            Modifier.fillMaxWidth().verticalScroll(state).padding(end = 12.dp),
            verticalArrangement = verticalArrangement,
            content = content,
        )
        // matchParentSize gives the overlay the column's visible size without changing how the
        // column is measured, so the scrollbar spans the visible height.
        Box(Modifier.matchParentSize()) {
            VerticalScrollbar(rememberScrollbarAdapter(state), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
    }
}

/** A read-only field that shows a caption and the current value; a click opens the picker. */
@Composable
fun ReadOnlyPickerField(
    label: String,
    value: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The field is disabled so it takes no typing; the Box takes the click. The disabled colours keep
    // it from looking greyed out.
    Box(modifier.fillMaxWidth().clickable(onClick = onClick)) {
        // onValueChange does nothing, so the shown text changes only when the caller passes a new
        // value.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            label = { Text(label) },
            modifier = Modifier.fillMaxWidth(),
            enabled = false,
            singleLine = true,
            trailingIcon = { Icon(Icons.Default.KeyboardArrowDown, contentDescription = null) },
            colors = readOnlyFieldColors(),
        )
    }
}

/** Colours of an editable glass field: green when focused. */
@Composable
private fun glassFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = accentGreen,
    unfocusedBorderColor = glassBorder,
    focusedLabelColor = accentGreen,
    cursorColor = accentGreen,
)

/** Colours of a disabled field that only opens a picker: it must not look greyed out. */
@Composable
private fun readOnlyFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    disabledTextColor = MaterialTheme.colorScheme.onSurface,
    disabledBorderColor = glassBorder,
    disabledLabelColor = textMuted,
    disabledTrailingIconColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
    disabledSupportingTextColor = textMuted,
)

/** Outlined glass text field; with [onClick] it is read-only and opens something on click. */
@Composable
fun GlassTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    singleLine: Boolean = false,
    readOnly: Boolean = false,
    trailingIcon: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // With onClick, the field is disabled and wrapped in a clickable Box that receives the
    // modifier. This branch ignores readOnly and uses the default shape.
    if (onClick != null) {
        Box(modifier.clickable(onClick = onClick)) {
            OutlinedTextField(
                value, onValueChange, Modifier.fillMaxWidth(), enabled = false, label = label,
                trailingIcon = trailingIcon, supportingText = supportingText, singleLine = singleLine,
                colors = readOnlyFieldColors(),
            )
        }
    } else {
        // The editable branch uses a 10 dp corner radius and green focus colours.
        OutlinedTextField(
            value, onValueChange, modifier, readOnly = readOnly, label = label, trailingIcon = trailingIcon,
            supportingText = supportingText, singleLine = singleLine, shape = RoundedCornerShape(10.dp),
            colors = glassFieldColors(),
        )
    }
}

/** The same field over a [TextFieldValue], so the caller controls the selection. */
@Composable
fun GlassTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    singleLine: Boolean = false,
) {
    OutlinedTextField(
        value, onValueChange, modifier, label = label, supportingText = supportingText, singleLine = singleLine,
        shape = RoundedCornerShape(10.dp), colors = glassFieldColors(),
    )
}

/** Inline input field that keeps its selection; [selectAllOnFocus] selects the whole text when focused. */
@Composable
fun GlassInlineInputField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    minLines: Int = 1,
    selectAllOnFocus: Boolean = false,
    selectAllColors: TextFieldColors? = null,
) {
    // The field gets its own interaction source so that its focus can be observed.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // This lets the effect read the newest value without restarting on every keystroke.
    val current by rememberUpdatedState(value)
    // The effect reruns on each focus change, but acts only on gaining focus when selectAllOnFocus
    // is set. The selection is sent through onValueChange (for "abc", range 0..3), so it shows
    // only if the caller stores the value.
    LaunchedEffect(focused) {
        if (focused && selectAllOnFocus) onValueChange(current.copy(selection = TextRange(0, current.text.length)))
    }
    // selectAllColors, when given, replaces the glass colours entirely.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = if (label.isNotEmpty()) ({ Text(label) }) else null,
        singleLine = singleLine,
        minLines = minLines,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        interactionSource = interaction,
        shape = RoundedCornerShape(10.dp),
        colors = selectAllColors ?: glassFieldColors(),
    )
}

/** The same field for plain text. */
@Composable
fun GlassInlineInputField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    minLines: Int = 1,
    selectAllOnFocus: Boolean = false,
    selectAllColors: TextFieldColors? = null,
) {
    // Holds the full TextFieldValue, including the cursor, across recompositions. It starts with
    // the cursor at the end.
    val held = remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // When the parent's text still matches, the held value keeps its selection. When the parent
    // changed the text, the new text is shown with the cursor at the end. For example, if the held
    // value is "12" with the cursor at 1 and the parent sets "", the field shows "" with the
    // cursor at 0.
    val shown = if (held.value.text == value) held.value else TextFieldValue(value, TextRange(value.length))
    // Every change is stored in held, but the caller is notified only when the text differs from
    // value. Cursor moves and select-all therefore never reach onValueChange.
    GlassInlineInputField(
        value = shown,
        onValueChange = { held.value = it; if (it.text != value) onValueChange(it.text) },
        modifier = modifier, label = label, keyboardType = keyboardType, singleLine = singleLine,
        minLines = minLines, selectAllOnFocus = selectAllOnFocus, selectAllColors = selectAllColors,
    )
}

/** Glass button looks: Primary is the green action, Surface a quiet glass button, Danger red. */
enum class GlassButtonVariant { Primary, Surface, Danger }

/**
 * Material Button with 12 dp corners whose variant picks the fill. Surface gets a faint on-surface
 * fill, a glass border and on-surface text. Primary and Danger get a solid fill, white text and no
 * border. A non-null contentColor overrides the text colour in every variant.
 */
@Composable
fun GlassButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: GlassButtonVariant = GlassButtonVariant.Primary,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    contentColor: Color? = null,
    content: @Composable RowScope.() -> Unit,
) {
    val container = when (variant) {
        GlassButtonVariant.Primary -> accentGreen
        GlassButtonVariant.Surface -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
        GlassButtonVariant.Danger -> accentRed
    }
    val text = contentColor ?: if (variant == GlassButtonVariant.Surface) MaterialTheme.colorScheme.onSurface else Color.White
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        border = if (variant == GlassButtonVariant.Surface) androidx.compose.foundation.BorderStroke(1.dp, glassBorder) else null,
        colors = ButtonDefaults.buttonColors(containerColor = container, contentColor = text),
        contentPadding = contentPadding,
        content = content,
    )
}

/** Text-only glass button. */
@Composable
fun GlassTextButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    // A plain TextButton; the only extra here is that the modifier and enabled flag are passed
    // through.
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled, content = content)
}

/** Outlined glass button for secondary actions. */
@Composable
fun GlassGhostButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    // The 12 dp corners and glass border match the Surface variant of GlassButton.
    OutlinedButton(
        onClick = onClick, modifier = modifier, enabled = enabled, shape = RoundedCornerShape(12.dp),
        border = androidx.compose.foundation.BorderStroke(1.dp, glassBorder), content = content,
    )
}

/** Filled green glass button. */
@Composable
fun GlassFilledButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    // Same as GlassButton with the Primary variant.
    GlassButton(onClick, modifier, GlassButtonVariant.Primary, enabled, content = content)
}

/** The green primary button of a dialog footer. */
@Composable
fun GlassDialogPrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // A Primary GlassButton with a single Text and the caller's modifier left at default.
    GlassButton(onClick, enabled = enabled) { Text(text) }
}

/** Round "+" button that starts adding an item. */
@Composable
fun GlassAddButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The button is a 40 dp square with 12 dp corners. Zero content padding lets the 22 sp "+" fit
    // centred.
    GlassButton(onClick, modifier.size(40.dp), contentPadding = PaddingValues(0.dp)) {
        Text("+", fontSize = 22.sp)
    }
}

/** Text button "Cancel". */
@Composable
fun CancelButton(onClick: () -> Unit) {
    // The label comes from DesktopStrings.cancel().
    TextButton(onClick = onClick) { Text(DesktopStrings.cancel()) }
}

/** Small icon button (e.g. the "×" that clears a search field). */
@Composable
fun GlassIconButton(onClick: () -> Unit, icon: ImageVector, modifier: Modifier = Modifier, contentDescription: String? = null) {
    // The icon is always tinted in the muted text colour.
    IconButton(onClick = onClick, modifier = modifier) { Icon(icon, contentDescription, tint = textMuted) }
}

/** Icons of the glass kit. */
object GlassIcons {
    /**
     * The getter returns the same Close icon that XmarkIcon does.
     */
    val Clear: ImageVector get() = Icons.Default.Close
}

/** Icon button with a tooltip ([tip]) shown on hover. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HoverTipIconButton(
    tip: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    size: Dp = 40.dp,
    icon: @Composable () -> Unit,
) {
    // The tooltip shows while the pointer hovers the area. The caller's modifier sizes the area,
    // and the button itself takes [size].
    TooltipArea(
        tooltip = {
            Box(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .border(1.dp, glassBorder, RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) { Text(tip, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface) }
        },
        modifier = modifier,
    ) {
        IconButton(onClick = onClick, enabled = enabled, modifier = Modifier.size(size)) { icon() }
    }
}

/** Wide tile: icon, label and an optional trailing piece (e.g. a chevron); a click opens a choice. */
@Composable
fun GlassActionTile(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    stackSp: Float = 14f,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    trailing: (@Composable () -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(12.dp),
    availableMaxLines: Int = 2,
) {
    val shape = RoundedCornerShape(12.dp)
    // clickable comes before the padding, so the whole tile, padding included, takes clicks.
    Row(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f))
            .border(1.dp, glassBorder, shape)
            .clickable(onClick = onClick)
            .padding(contentPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = accentGreen, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(10.dp))
        // The weighted column takes the leftover width, which keeps the trailing piece pinned to
        // the end.
        Column(Modifier.weight(1f), horizontalAlignment = horizontalAlignment) {
            // The label is cut at availableMaxLines. No ellipsis is set, so the overflow is
            // clipped.
            Text(label, fontSize = stackSp.sp, maxLines = availableMaxLines)
        }
        trailing?.invoke()
    }
}

/** Menu shown as a small glass dialog: one row per item; a click closes the menu and runs the item. */
@Composable
fun GlassMenuDialog(title: String, items: List<GlassMenuItem>, onDismiss: () -> Unit) {
    // Clicking outside or pressing Escape calls onDismiss through onDismissRequest.
    Dialog(onDismissRequest = onDismiss) {
        GlassCard(Modifier.width(320.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 2)
            Spacer(Modifier.size(8.dp))
            items.forEach { item ->
                val tint = item.color ?: MaterialTheme.colorScheme.onSurface
                // A click requests dismissal before running the item, so an item that opens
                // another dialog does so after the menu has been told to close.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onDismiss(); item.onClick() }
                        .padding(horizontal = 8.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(item.icon, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(12.dp))
                    Text(item.label, color = tint)
                }
            }
        }
    }
}

/** Right mouse button press on the element (opens a context menu). */
fun Modifier.onSecondaryPress(key: Any?, onPress: () -> Unit): Modifier = composed {
    // rememberUpdatedState lets the long-lived pointer loop always call the newest onPress without
    // restarting.
    val current by rememberUpdatedState(onPress)
    // The loop restarts only when [key] changes.
    pointerInput(key) {
        awaitPointerEventScope {
            // The loop runs until the pointerInput block is cancelled.
            while (true) {
                val event = awaitPointerEvent()
                // Only presses with the secondary button react. Every other event passes through
                // unconsumed.
                if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                    // The changes are consumed so that other handlers see the right press as
                    // already handled.
                    event.changes.forEach { it.consume() }
                    current()
                }
            }
        }
    }
}

/** Note editor: a multi-line field, Enter saves (Shift+Enter breaks the line), Clear/close and Save. */
@Composable
fun NoteEditor(
    focusRequester: FocusRequester,
    onNoteChange: MutableState<String>,
    showLabel: Boolean,
    onCommit: () -> Unit,
    onClear: () -> Unit,
    saveEnabled: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The text is read from and written straight into the caller's MutableState.
        OutlinedTextField(
            value = onNoteChange.value,
            onValueChange = { onNoteChange.value = it },
            label = if (showLabel) ({ Text(DesktopStrings.note()) }) else null,
            minLines = 3,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .onPreviewKeyEvent {
                    // The preview handler sees the key before the field does. Plain Enter with
                    // saving enabled commits and returns true, so no newline is inserted.
                    // Shift+Enter, or Enter while saving is disabled, returns false, and the field
                    // inserts the newline. Only KeyDown counts, so a single press commits once.
                    if (it.type == KeyEventType.KeyDown && it.key == Key.Enter && !it.isShiftPressed && saveEnabled) {
                        onCommit(); true
                    } else {
                        false
                    }
                },
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // The Clear button only calls onClear and does not change the text itself.
            TextButton(onClick = onClear) { Text(DesktopStrings.clear()) }
            Spacer(Modifier.width(8.dp))
            // Save shares onCommit and the enabled flag with the Enter key, so both paths behave
            // alike.
            GlassButton(onClick = onCommit, enabled = saveEnabled) { Text(DesktopStrings.save()) }
        }
    }
}

/** Switches the reports between fullscreen and the normal layout ([ReportsFullscreen]). */
@Composable
fun FullscreenToggleButton() {
    // The flag is read once per composition, and both the tooltip and the icon follow it.
    val on = ReportsFullscreen.on
    // A click writes the opposite of the value read at composition.
    HoverTipIconButton(
        tip = if (on) DesktopStrings.t("Выйти из полноэкранного режима", "Exit fullscreen") else DesktopStrings.t("Во весь экран", "Fullscreen"),
        onClick = { ReportsFullscreen.on = !on },
    ) {
        Icon(if (on) Icons.Default.FullscreenExit else Icons.Default.Fullscreen, contentDescription = null)
    }
}

/** "×" button that empties a search field. */
@Composable
fun ClearSearchIcon(search: MutableState<String>) {
    // The search text is emptied by setting the state to "".
    GlassIconButton(onClick = { search.value = "" }, icon = GlassIcons.Clear, contentDescription = DesktopStrings.clearSearch())
}

/** The "×" glyph. */
fun XmarkIcon(): ImageVector = Icons.Default.Close

// Icons of the reference fields (payee, category, project, classification, note) and of delete.
@Composable
fun PayeeIcon(tint: Color) = Icon(Icons.Default.Person, contentDescription = null, tint = tint)

@Composable
fun CategoryIcon(tint: Color) = Icon(Icons.Default.Category, contentDescription = null, tint = tint)

@Composable
fun ProjectIcon(tint: Color) = Icon(Icons.Default.Work, contentDescription = null, tint = tint)

@Composable
fun ClassificationIcon(tint: Color) = Icon(Icons.AutoMirrored.Filled.Label, contentDescription = null, tint = tint)

@Composable
fun NoteIcon(tint: Color) = Icon(Icons.AutoMirrored.Filled.StickyNote2, contentDescription = null, tint = tint)

/** Red while the action is available, dimmed otherwise. */
@Composable
fun DeleteIcon(enabled: Boolean) = Icon(
    Icons.Default.Delete,
    contentDescription = null,
    tint = if (enabled) accentRed else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f),
)

/** Shapes of the glass look. */
object GlassTheme {
    // Each access creates a new shape with the same radius as a GlassCard.
    val cardShape: Shape get() = RoundedCornerShape(GlassCardTokens.cornerRadius)
}

/** Vertical scrollbar beside a lazy list. */
@Composable
fun GlassScrollbar(state: LazyListState, modifier: Modifier = Modifier) {
    // The scrollbar is only drawn here; the caller places it beside the list through [modifier].
    VerticalScrollbar(rememberScrollbarAdapter(state), modifier)
}

/** A label and a switch in one row; a click anywhere on the row flips it. */
@Composable
fun GlassSwitchRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: @Composable () -> Unit, modifier: Modifier = Modifier) {
    // A click on the row passes !checked, and the switch passes its own new value, so both paths
    // report the same flip. The padding sits inside the click area.
    Row(
        modifier.fillMaxWidth().clickable { onCheckedChange(!checked) }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes the leftover width, which keeps the switch at the row's end.
        Box(Modifier.weight(1f)) { label() }
        // Only the checked track colour changes; every other switch colour stays the Material
        // default.
        Switch(checked, onCheckedChange, colors = SwitchDefaults.colors(checkedTrackColor = accentGreen))
    }
}
