/*
 * Compose UI tests for the glass picker dialogs. They cover search and create-new in the tree
 * picker, index reporting in the list picker, the Enter shortcut in the account picker and subtree
 * ticking in the multi-tree picker. Each test sets content on the rule, types into the single text
 * field that hasSetTextAction finds, and collects callback values in local variables. The
 * assertions read those variables after waitForIdle. Dismissal is observed through a
 * mutableStateOf flag, so the dialog leaves the composition when onDismiss sets it false.
 */
package com.alsafen.desktop.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.input.key.Key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alsafen.desktop.TestHome
import com.alsafen.desktop.ledger.DesktopAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test

class PickerDialogsTest {
    @get:Rule
    val rule = createComposeRule()

    // Food > Dairy > Milk, Food > Bread, Salary (income)
    private val categories = listOf(
        TreePickerItem(1, "Food", null, "EXPENSE"),
        TreePickerItem(2, "Dairy", 1, "EXPENSE"),
        TreePickerItem(3, "Milk", 2, "EXPENSE"),
        TreePickerItem(4, "Bread", 1, "EXPENSE"),
        TreePickerItem(5, "Salary", null, "INCOME"),
    )

    @Before
    fun home() {
        TestHome.init()
    }

    @Test
    fun treePickerSearchShowsTheMatchWithItsAncestorsAndPickCloses() {
        var picked: TreePickerItem? = null
        // The flag is snapshot state, so onDismiss setting it false recomposes and removes the
        // dialog. The final assertFalse therefore shows that picking an item also dismisses.
        var open by mutableStateOf(true)
        rule.setContent {
            if (open) GlassTreePickerDialog("Category", categories, onDismiss = { open = false }, onSelect = { picked = it })
        }
        // Collapsed: only the roots show.
        rule.onAllNodesWithText("Milk").assertCountEquals(0)
        // onNode requires exactly one node with a set-text action, which here is the search field.
        rule.onNode(hasSetTextAction()).performTextInput("mil")
        // The search keeps the ancestors and opens the tree; Bread and Salary drop out.
        rule.onNodeWithText("Food").assertExists()
        rule.onNodeWithText("Dairy").assertExists()
        rule.onAllNodesWithText("Bread").assertCountEquals(0)
        rule.onAllNodesWithText("Salary").assertCountEquals(0)
        rule.onNodeWithText("Milk").performClick()
        rule.waitForIdle()
        // 3 is Milk's id in the categories list.
        assertEquals(3L, picked?.id)
        assertFalse(open)
    }

    @Test
    fun treePickerCreatesTheTypedNameOnlyWhenNothingIsNamedSo() {
        var created: String? = null
        rule.setContent {
            GlassTreePickerDialog("Category", categories, onDismiss = {}, onSelect = {}, onCreateNew = { created = it })
        }
        rule.onNode(hasSetTextAction()).performTextInput("bread")
        // performTextInput appends, so the query is first "bread", which already names Bread, and
        // no create row shows. Adding " rolls" gives "bread rolls", which names nothing, so the
        // row appears and its click passes that exact text to onCreateNew.
        rule.onAllNodesWithText(CREATE_NEW_PICKER_SENTINEL, substring = true).assertCountEquals(0)
        rule.onNode(hasSetTextAction()).performTextInput(" rolls")
        rule.onNodeWithText(CREATE_NEW_PICKER_SENTINEL, substring = true).performClick()
        rule.waitForIdle()
        assertEquals("bread rolls", created)
    }

    @Test
    fun listPickerReportsTheIndexInTheFullListAndMinusOneForClear() {
        val picks = mutableListOf<Int>()
        rule.setContent {
            GlassListPickerDialog("Currency", listOf("USD", "EUR", "RUB"), onDismiss = {}, onSelect = { picks += it }, allowClear = true, clearLabel = "None")
        }
        rule.onNode(hasSetTextAction()).performTextInput("ru")
        rule.onAllNodesWithText("USD").assertCountEquals(0)
        // The list is filtered down to RUB, yet onSelect receives 2, RUB's index in the full list.
        // The clear row then reports -1.
        rule.onNodeWithText("RUB").performClick()
        rule.onNodeWithText("None").performClick()
        rule.waitForIdle()
        assertEquals(listOf(2, -1), picks)
    }

    @Test
    fun accountPickerEnterTakesTheOnlyMatch() {
        var picked: DesktopAccount? = null
        var open by mutableStateOf(true)
        val accounts = listOf(DesktopAccount(1, "Cash", "USD"), DesktopAccount(2, "Card", "EUR"), DesktopAccount(3, "Savings", "USD"))
        rule.setContent {
            if (open) GlassAccountPickerDialog("Account", accounts, onDismiss = { open = false }, onSelect = { picked = it }, selectedId = 1)
        }
        // "car" leaves only Card, so Enter selects account 2 even though selectedId points at Cash
        // (1).
        rule.onNode(hasSetTextAction()).performTextInput("car")
        rule.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        rule.waitForIdle()
        assertEquals(2L, picked?.id)
        assertFalse(open)
    }

    @Test
    fun multiTreePickerTicksItemsAndRightClickTakesTheSubtree() {
        var saved: Set<Long>? = null
        rule.setContent {
            // Bread (4) starts ticked, and the first click ticks Salary (5).
            GlassMultiTreePickerDialog("Categories", categories, selected = setOf(4), onDismiss = {}, onSave = { saved = it })
        }
        rule.onNodeWithText("Salary").performClick()
        // Right-click on Food's checkbox: Food's subtree {1,2,3,4} is partly ticked, so it is completed.
        rule.onNodeWithText("Food", useUnmergedTree = true).onParent().onChildAt(1).performMouseInput { rightClick() }
        rule.onNodeWithText(DesktopStrings.pickerConfirm()).performClick()
        rule.waitForIdle()
        assertEquals(setOf(1L, 2L, 3L, 4L, 5L), saved)
        // Toggling a fully ticked subtree clears it.
        assertEquals(setOf(5L), TreeSubtreeSelection.toggleSubtree(saved!!, setOf(1L, 2L, 3L, 4L)))
    }
}
