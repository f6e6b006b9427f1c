/*
 * Provides a keypad calculator dialog for entering an amount, and a read-only amount field that
 * opens it. The dialog keeps its state in remembered Compose variables: the raw display string, a
 * left-hand operand, a pending operation, a newNumber flag, and the expression lines shown in a
 * bubble above the keypad. Keypad clicks and mapped key presses both go through handleButton,
 * which routes operators, equals, clear and backspace to their handlers and everything else to
 * GlassCalculatorLogic.appendDigit. Arithmetic, parsing and formatting are all delegated to
 * GlassCalculatorLogic. Confirming passes the formatted display to onConfirm and then dismisses;
 * AmountField normalizes that value before storing it and renders it with formatWithSpaces.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.alsafen.desktop.theme.accentGreen
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.math.BigDecimal
import kotlinx.coroutines.delay

/**
 * An expression line equal to one of these tokens is drawn in the bubble as an operator: centred
 * and in the primary colour.
 */
private val calculatorOps = setOf("/", "*", "-", "+", "=")
/**
 * Keys in this set get the accent background and white text in CalculatorButton.
 */
private val accentKeys = setOf("/", "*", "-", "+", "=", "C")

@Composable
fun GlassCalculatorDialog(initialValue: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Holds the raw, unformatted number; grouping for display is applied only when it is rendered.
    var display by remember { mutableStateOf(GlassCalculatorLogic.normalizeInitialValue(initialValue)) }
    // Left-hand value for the pending operation. It is set and cleared together with operation,
    // which lets handleOperation and handleEquals unwrap it with !!.
    var operand by remember { mutableStateOf<BigDecimal?>(null) }
    var operation by remember { mutableStateOf<String?>(null) }
    // True after an operator, equals or clear, and false after a paste; appendDigit and backspace
    // decide from it how the display changes.
    var newNumber by remember { mutableStateOf(true) }
    var expressionLines by remember { mutableStateOf<List<String>>(emptyList()) }
    var displayMenu by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Keyed on status, so each new message restarts the 1.8 s timer. Resetting to "" relaunches
    // the effect, but the isNotEmpty check makes that run do nothing.
    LaunchedEffect(status) {
        if (status.isNotEmpty()) {
            delay(1800)
            status = ""
        }
    }

    fun formatForDisplay(raw: String) = GlassCalculatorLogic.formatDisplay(raw)

    // Chains operations. Example: display 5, press + gives lines [5, +] and operand 5. Type 3 and
    // press *: the pending + is computed, the display becomes the result, and lines become [5, +,
    // 3, *]. Pressing - right away only swaps the last operator: [5, +, 3, -].
    fun handleOperation(op: String) {
        val current = GlassCalculatorLogic.parseDisplay(display)
        when {
            operation != null && !newNumber -> {
                expressionLines = expressionLines + formatForDisplay(display)
                // This branch runs only when a second number was entered after an operator, so the
                // earlier operation is applied before the new one is recorded.
                val result = GlassCalculatorLogic.compute(operand!!, current, operation!!)
                // stripTrailingZeros drops a scale such as 8.00 to 8, and toPlainString keeps 100
                // from showing as 1E+2.
                display = result.stripTrailingZeros().toPlainString()
                operand = result
            }
            operation == null -> expressionLines = expressionLines + formatForDisplay(display)
        }
        // If no number was typed since the last operator, the previous operator token is replaced
        // rather than stacked.
        expressionLines =
            if (newNumber && operation != null && expressionLines.isNotEmpty()) {
                expressionLines.dropLast(1) + op
            } else {
                expressionLines + op
            }
        // With no pending operation, the current number becomes the operand. When chaining, the
        // operand already holds the computed result. When only swapping the operator, the operand
        // is left unchanged.
        if (operation == null || !newNumber) operand = if (operation != null && !newNumber) operand else current
        operation = op
        newNumber = true
    }

    fun handleEquals() {
        // Equals with no pending operation is a no-op, so the display stays as typed.
        val op = operation ?: return
        val current = GlassCalculatorLogic.parseDisplay(display)
        val result = GlassCalculatorLogic.compute(operand!!, current, op)
        display = result.stripTrailingZeros().toPlainString()
        operand = null
        operation = null
        newNumber = true
        // Clearing the lines hides the expression bubble once a result is shown.
        expressionLines = emptyList()
    }

    fun handleClear() {
        display = "0"
        operand = null
        operation = null
        newNumber = true
        expressionLines = emptyList()
    }

    fun handleBackspace() {
        // The logic object receives whether an operation is pending and whether a fresh number is
        // awaited. Its result may also cancel the pending operation.
        val r = GlassCalculatorLogic.backspace(display, operation != null, newNumber)
        display = r.display
        if (r.cancelPendingOperation) {
            operand = null
            operation = null
            expressionLines = emptyList()
        }
        newNumber = r.awaitingSecondOperand
    }

    // The backspace glyph is the same label used on the keypad button and by the Backspace key
    // handler, so all three reach the same branch.
    fun handleButton(text: String) {
        when (text) {
            "+", "-", "*", "/" -> handleOperation(text)
            "=" -> handleEquals()
            "C" -> handleClear()
            "\u232b" -> handleBackspace()
            else -> {
                // appendDigit returns the new display together with the next value for newNumber.
                val (next, entered) = GlassCalculatorLogic.appendDigit(display, text, newNumber)
                display = next
                newNumber = entered
            }
        }
    }

    // Uses only the current display, so an operation not yet finished with = is not applied. If
    // formatting throws, "0,00" is confirmed instead.
    fun confirmAmount() {
        val value = runCatching { GlassCalculatorLogic.formatConfirmValue(display) }
            .getOrDefault("0,00")
        onConfirm(value)
        // onConfirm runs before onDismiss, so the caller receives the value while the dialog is
        // still shown.
        onDismiss()
    }

    fun copyAmount() {
        // Clipboard access failures are caught, and either outcome is reported through the
        // transient status text.
        runCatching {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(GlassCalculatorLogic.formatForClipboard(display)), null)
        }.onSuccess {
            status = DesktopStrings.t("Сумма скопирована", "Amount copied")
        }.onFailure {
            status = DesktopStrings.t("Не удалось скопировать сумму", "Could not copy amount")
        }
    }

    fun pasteAmount() {
        // A failed read or non-string content becomes an empty string, which is then handed to
        // parseClipboardAmount.
        val clipboard = runCatching {
            Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
        }.getOrNull().orEmpty()
        val parsed = GlassCalculatorLogic.parseClipboardAmount(clipboard)
        // An unparsable paste leaves all calculator state untouched.
        if (parsed == null) {
            status = DesktopStrings.t("Не удалось вставить сумму", "Could not paste amount")
            return
        }
        // A successful paste discards any pending operation. newNumber is false so the pasted
        // value is treated as the current entry.
        display = parsed
        operand = null
        operation = null
        newNumber = false
        expressionLines = emptyList()
    }

    Dialog(onDismissRequest = onDismiss) {
        // Focus is requested once when the dialog appears, so key events reach onPreviewKeyEvent
        // without a click first.
        LaunchedEffect(Unit) { focus.requestFocus() }
        Column(
            modifier = Modifier
                .width(320.dp)
                .focusRequester(focus)
                .focusable()
                .onPreviewKeyEvent { event ->
                    // Keyboard input: shortcuts for copy/paste, confirm, dismiss and calculator keys
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Ctrl on most platforms and Meta (Command on macOS) both act as the shortcut
                    // modifier.
                    val shortcut = event.isCtrlPressed || event.isMetaPressed
                    when {
                        // The shortcut branches are checked before the character mapping, so
                        // Ctrl+C and Ctrl+V never fall through as typed input.
                        shortcut && event.key == Key.C -> { copyAmount(); true }
                        shortcut && event.key == Key.V -> { pasteAmount(); true }
                        // Enter confirms the whole dialog; it does not act as equals.
                        event.key == Key.Enter || event.key == Key.NumPadEnter -> { confirmAmount(); true }
                        event.key == Key.Escape -> { onDismiss(); true }
                        event.key == Key.Backspace -> { handleButton("\u232b"); true }
                        else -> {
                            // Both '.' and ',' become the "." decimal key. Any other character
                            // returns false, so the event is left for other handlers.
                            val text = when (val ch = event.utf16CodePoint.toChar()) {
                                in '0'..'9', '+', '-', '*', '/', '=' -> ch.toString()
                                '.', ',' -> "."
                                else -> null
                            }
                            if (text != null) {
                                handleButton(text)
                                true
                            } else {
                                false
                            }
                        }
                    }
                },
            horizontalAlignment = Alignment.End,
        ) {
            // The bubble is shown only while an expression is in progress.
            if (expressionLines.isNotEmpty()) {
                ExpressionBubble(expressionLines)
                Spacer(Modifier.height(6.dp))
            }
            // The panel receives the display already formatted and routes every keypad label back
            // through handleButton.
            CalculatorPanel(
                displayText = formatForDisplay(display),
                status = status,
                onDisplayMenu = { displayMenu = true },
                onButtonClick = ::handleButton,
                onConfirm = ::confirmAmount,
                onDismiss = onDismiss,
            )
        }
    }
    // Set by right-click or long press on the display. Each menu item closes the menu before
    // copying or pasting.
    if (displayMenu) {
        GlassMenuDialog(
            formatForDisplay(display),
            listOf(
                GlassMenuItem(
                    DesktopStrings.t("Скопировать", "Copy"),
                    Icons.Default.ContentCopy,
                ) { displayMenu = false; copyAmount() },
                GlassMenuItem(
                    DesktopStrings.t("Вставить", "Paste"),
                    Icons.Default.ContentPaste,
                ) { displayMenu = false; pasteAmount() },
            ),
            { displayMenu = false },
        )
    }
}

/**
 * Stateless keypad panel: a display box, a status line, a 4x4 key grid, a C / = row and the dialog
 * footer. It reports all input through callbacks.
 */
@Composable
private fun CalculatorPanel(
    displayText: String,
    status: String,
    onDisplayMenu: () -> Unit,
    onButtonClick: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The empty onClick makes the plain click do nothing, so only long click and secondary
            // press open the display menu.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f))
                    .onSecondaryPress(Unit) { onDisplayMenu() }
                    .combinedClickable(onClick = {}, onLongClick = onDisplayMenu)
                    .padding(horizontal = 16.dp, vertical = 20.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = displayText,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier.align(Alignment.CenterEnd),
                )
            }
            // A fixed 18 dp slot is kept even when status is empty, so the keypad does not shift
            // when a message appears or clears.
            Box(modifier = Modifier.fillMaxWidth().height(18.dp), contentAlignment = Alignment.TopStart) {
                if (status.isNotEmpty()) {
                    Text(
                        text = status,
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        modifier = Modifier.align(Alignment.CenterEnd),
                    )
                }
            }
            // Each label is both the text shown on the button and the string sent to
            // onButtonClick.
            listOf(
                listOf("/", "7", "8", "9"),
                listOf("*", "4", "5", "6"),
                listOf("-", "1", "2", "3"),
                listOf("+", "0", ".", "\u232b"),
            ).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { text -> CalculatorButton(text, { onButtonClick(text) }) }
                }
                Spacer(Modifier.height(4.dp))
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the last row evenly between C and =.
                CalculatorButton("C", { onButtonClick("C") }, Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                CalculatorButton("=", { onButtonClick("=") }, Modifier.weight(1f))
            }
            Spacer(Modifier.height(16.dp))
            GlassDialogFooter(onDismiss) { GlassDialogConfirmButton(onConfirm) }
        }
    }
}

/**
 * Scrolls to the bottom whenever a line is added or removed, so the newest token stays visible
 * within the 160 x 220 dp limit.
 */
@Composable
private fun ExpressionBubble(lines: List<String>) {
    val shape = RoundedCornerShape(10.dp)
    val scroll = rememberScrollState()
    // Keyed on the line count, so an operator swap (same size) does not trigger a scroll.
    LaunchedEffect(lines.size) { scroll.scrollTo(scroll.maxValue) }
    Box(
        modifier = Modifier
            .widthIn(max = 160.dp)
            .heightIn(max = 220.dp)
            .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.22f), shape)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)),
    ) {
        // The 8 dp end padding leaves room for the scrollbar drawn over the right edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 8.dp)
                .verticalScroll(scroll)
                .padding(horizontal = 6.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.End,
        ) {
            lines.forEach { line ->
                val isOp = line in calculatorOps
                Text(
                    text = line,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    color = if (isOp) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
                    textAlign = if (isOp) TextAlign.Center else TextAlign.End,
                    lineHeight = 14.sp,
                )
            }
        }
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(scroll),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 2.dp),
        )
    }
}

@Composable
private fun CalculatorButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val isAccent = text in accentKeys
    Box(
        modifier = modifier
            .size(60.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (isAccent) MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)
                else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f),
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // = and C use a smaller font than the other keys.
        Text(
            text = text,
            fontSize = if (text == "=" || text == "C") 20.sp else 22.sp,
            fontWeight = FontWeight.Bold,
            color = if (isAccent) Color.White else MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * Shows the amount in a disabled text field, so it cannot be typed into; the value changes only
 * through the calculator. The disabled colours are overridden so the field does not look greyed
 * out.
 */
@Composable
fun AmountField(value: String, onValueChange: (String) -> Unit, label: String = DesktopStrings.amount(), modifier: Modifier = Modifier) {
    var showCalculator by remember { mutableStateOf(false) }
    Box(
        modifier = modifier.fillMaxWidth().clickable { showCalculator = true },
        contentAlignment = Alignment.TopStart,
    ) {
        OutlinedTextField(
            value = formatWithSpaces(value),
            onValueChange = {},
            enabled = false,
            textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold),
            label = { Text(label) },
            trailingIcon = { Icon(Icons.Default.Calculate, contentDescription = null) },
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                disabledTextColor = MaterialTheme.colorScheme.onSurface,
                disabledBorderColor = accentGreen,
                disabledTrailingIconColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                disabledLabelColor = accentGreen,
            ),
        )
    }
    if (showCalculator) {
        // Normalizes the confirmed text: commas become dots and spaces are removed, e.g. "1
        // 234,50" becomes "1234.50". The dialog also calls onDismiss afterwards, which hides it
        // too.
        GlassCalculatorDialog(value, { showCalculator = false }) { raw ->
            onValueChange(raw.replace(',', '.').replace(" ", ""))
            showCalculator = false
        }
    }
}

/**
 * Groups the integer part with spaces and shows a comma as the decimal mark. Example: "1234567.5"
 * gives "1 234 567,5". An integer part that is not a Long is kept as is.
 */
private fun formatWithSpaces(raw: String): String {
    val clean = raw.replace(',', '.')
    val parts = clean.split(".")
    // Parsing "-0" yields 0 and loses the sign, so the minus is re-added explicitly. Both comma
    // and non-breaking-space separators from %,d are turned into plain spaces.
    val integer = parts[0].toLongOrNull()?.let { (if (it == 0L && parts[0].startsWith("-")) "-" else "") + "%,d".format(it).replace(',', ' ').replace('\u00A0', ' ') } ?: parts[0]
    // The fraction is kept exactly as typed, so "12." shows as "12,".
    return if (clean.contains(".")) integer + "," + parts.getOrElse(1) { "" } else integer
}
