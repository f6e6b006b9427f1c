/*
 * Prebuilt composable lambdas that each draw one icon by passing a fixed symbol name and size to
 * MaterialSymbol, so screens can hand a ready instance to an icon or content slot instead of
 * building a new lambda on every composition. Each lambda is created once with
 * composableLambdaInstance, when the object is first accessed. Because every body reads only
 * literals, one instance can be shared by all callers and recompositions without going stale.
 * Three slot shapes appear: Function2<Composer, Int, Unit> for plain content, Function3 with a
 * leading RowScope for row content such as button labels, and Function3 with a leading
 * LazyItemScope for a lazy list item. Nothing here holds mutable state, and no call order is
 * required.
 */
package com.alsafen.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, capture-free icon lambdas used by the settings extras tab.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$SettingsExtrasTabKt` {
  /**
   * The key gives the runtime a stable group identity for this lambda, so changing it changes how
   * the group is matched across recompositions. tracked = false tells the runtime not to record
   * the scopes that invoke the lambda for later invalidation; the shown code never replaces the
   * block after creation. The cast to Function2 is what lets callers store the instance in a plain
   * function-typed field, and it is the reason unchecked casts are suppressed on the object.
   */
  internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 1865532423,
      tracked = false
  ) @Composable {
      // The symbol name is a plain string, so the compiler cannot check it; a mistyped name only
      // shows up when MaterialSymbol runs. The 20.dp size is one of the larger sizes in this
      // object, where 16.dp is the most common.
      MaterialSymbol(
        material = "flash_on",
        iconSize = 20.dp
      )
  } as Function2<Composer, Int, Unit>

  /**
   * The leading RowScope parameter makes this instance fit only slots that expect RowScope
   * content, such as a row-shaped label area. The scope is accepted but not used, so the icon is
   * drawn with no Row-specific modifier such as weight or alignment.
   */
  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1549074546,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "delete",
        iconSize = 20.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Same symbol as lambda_22 and many later add entries, but at 20.dp instead of 16.dp. That is
   * 4.dp larger in each dimension, so these instances are not interchangeable if the surrounding
   * layout depends on icon size.
   */
  internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 2136087237,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "add",
        iconSize = 20.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Same symbol as lambda_5 but with no receiver and a 20.dp size. It can go into any no-argument
   * composable slot, while the RowScope variants cannot.
   */
  internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 386652337,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "document_scanner",
        iconSize = 20.dp
      )
  } as Function2<Composer, Int, Unit>

  internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1341270978,
      tracked = false
  ) @Composable {
      // Differs from lambda_4 only in size, 16.dp against 20.dp. lambda_15 has exactly the same
      // body, so either instance draws the same result wherever a Function2 slot is expected.
      MaterialSymbol(
        material = "document_scanner",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  internal val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1260558857,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "math",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1315801341,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "search",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * folder_open also appears in lambda_81, but that one has no receiver. Because the function
   * types differ, a call site cannot swap one for the other without a type error, even though both
   * pass the same name and size.
   */
  internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1572600521,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "folder_open",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1236720598,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "cleaning_services",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Its body is identical to lambda_7 and several later search entries. Each is still a separate
   * instance with its own key, so editing one leaves the others unchanged.
   */
  internal val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1092458108,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "search",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_13, lambda_25 and lambda_44 have exactly the same body: refresh at 16.dp with no
   * receiver. Changing the size here changes only the call sites that reference lambda_11.
   */
  internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1599572614,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "refresh",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  internal val lambda_12: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 333759642,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "security",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 733525275,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "refresh",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  /**
   * delete at 16.dp, against 20.dp in lambda_2 and 18.dp in lambda_24, lambda_39 and lambda_62.
   * The number is the only thing that separates these RowScope delete icons.
   */
  internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 239284823,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "delete",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -207823016,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "document_scanner",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  /**
   * 18.dp sits between the 16.dp and 20.dp used elsewhere. It is set on iconSize only, with no
   * modifier, so any extra space around the glyph depends on MaterialSymbol and its caller.
   */
  internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -174948444,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "event",
        iconSize = 18.dp
      )
  } as Function2<Composer, Int, Unit>

  /**
   * Same name and size as lambda_11, but it takes a RowScope, so it serves row-shaped content
   * slots while lambda_11 serves plain ones.
   */
  internal val lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1713834359,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "refresh",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1213994613,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "check",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  internal val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1704236345,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "search",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * add_task is requested at 18.dp. Together with lambda_16 and lambda_48, it forms a group of
   * receiver-less icons at that size.
   */
  internal val lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -368277816,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "add_task",
        iconSize = 18.dp
      )
  } as Function2<Composer, Int, Unit>

  /**
   * Identical to lambda_29 and lambda_59: add at 16.dp with no receiver. The RowScope add entries
   * draw the same symbol but have a different function type.
   */
  internal val lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -256697580,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "add",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  internal val lambda_22: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 458939641,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "add",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * edit and delete at 18.dp form a RowScope pair here and again at lambda_38/lambda_39 and
   * lambda_61/lambda_62. Keeping each pair the same size keeps adjacent edit and delete controls
   * visually matched if one side is changed.
   */
  internal val lambda_23: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1388112210,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "edit",
        iconSize = 18.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_24: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1670575589,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "delete",
        iconSize = 18.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1747865345,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "refresh",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  internal val lambda_26: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -760618101,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "search",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  /**
   * upload is followed by download, both RowScope at 16.dp. The same pairing recurs at
   * lambda_50/lambda_51, lambda_54/lambda_55 and lambda_83/lambda_84, so a size change meant for
   * all of them has to be made in each place.
   */
  internal val lambda_27: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1863561771,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "upload",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_28: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 2067538888,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "download",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_29: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 1841383871,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "add",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  internal val lambda_30: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1888305147,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "add",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_31: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -453387588,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "check_circle",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  internal val lambda_32: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -567921748,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "add_circle",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  internal val lambda_33: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -377797249,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "download",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_34: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -237205006,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "search",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_35: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 622689646,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "fact_check",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  internal val lambda_36: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 40385363,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "chat_bubble",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  /**
   * One of many RowScope add instances at 16.dp, including lambda_22, lambda_30, lambda_40,
   * lambda_42, lambda_43, lambda_52, lambda_60, lambda_63, lambda_65, lambda_72 and lambda_86.
   * Each has its own key, so editing this one affects only its own call sites.
   */
  internal val lambda_37: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1716361666,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "add",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_38: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -278989563,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "edit",
        iconSize = 18.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_39: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1794880474,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "delete",
        iconSize = 18.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_40: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -406637057,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "add",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_41: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1360552065,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "search",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_42: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1033215176,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "add",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_43: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 2136977851,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "add",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_44: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 1566071479,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "refresh",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  internal val lambda_45: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 162701407,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "delete",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_46: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1688156767,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "refresh",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_47: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 834239447,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "download",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_48: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -1345005938,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "add_link",
        iconSize = 18.dp
      )
  } as Function2<Composer, Int, Unit>

  /**
   * At 48.dp this is the largest size in the object, three times the common 16.dp. It is
   * receiver-less, so it fits a plain content slot rather than a row label.
   */
  internal val lambda_49: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 402086149,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "link",
        iconSize = 48.dp
      )
  } as Function2<Composer, Int, Unit>

  internal val lambda_50: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1649965934,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "upload",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_51: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1209184791,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "download",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_52: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -527965053,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "add",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_53: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 694469114,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "delete",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_54: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -574200965,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "upload",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_55: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1842871044,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "download",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_56: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1183426173,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "edit_note",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * auto_awesome appears three times at 16.dp. This one takes a RowScope, while lambda_58 and
   * lambda_76 take none, so the function type decides which of them a given slot accepts.
   */
  internal val lambda_57: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -725432648,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "auto_awesome",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_58: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -2106442819,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "auto_awesome",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  internal val lambda_59: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 940024308,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "add",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  internal val lambda_60: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1136908445,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "add",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_61: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 910209926,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "edit",
        iconSize = 18.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_62: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1228284799,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "delete",
        iconSize = 18.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_63: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -931197310,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "add",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_64: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1212286851,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "search",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_65: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -939196284,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "add",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_66: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1204287877,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "refresh",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * The only instance whose first parameter is a LazyItemScope, so it fits lazy list item content.
   * It also passes Modifier.size(18.dp), which requests an 18 by 18 dp layout, 2.dp wider and
   * taller than the 16.dp iconSize. How the glyph sits inside that box is up to MaterialSymbol.
   */
  internal val lambda_67: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1794547580,
      tracked = false
  ) @Composable { _: LazyItemScope ->
      MaterialSymbol(
        material = "add",
        iconSize = 16.dp,
        modifier = Modifier.size(18.dp)
      )
  } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_68: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1762086010,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "rate_review",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Identical to lambda_71, play_arrow at 16.dp with a RowScope. Either one draws the same icon,
   * but each keeps its own key.
   */
  internal val lambda_69: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 267008769,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "play_arrow",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_70: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -621139118,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "open_in_new",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_71: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -318199152,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "play_arrow",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_72: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 721939449,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "add",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_73: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1178005065,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "content_paste",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Same name, size and receiver as lambda_9, so the two draw the same icon in row-shaped slots.
   */
  internal val lambda_74: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -886851515,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "cleaning_services",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_75: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1263326618,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "search",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_76: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 236151812,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "auto_awesome",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  internal val lambda_77: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -828880638,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "refresh",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_78: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -657306319,
      tracked = false
  ) @Composable {
      // 20.dp here, against 16.dp for the language and folder entries that follow. A caller that
      // lines this icon up with those others has to allow for the 4.dp difference.
      MaterialSymbol(
        material = "smart_toy",
        iconSize = 20.dp
      )
  } as Function2<Composer, Int, Unit>

  internal val lambda_79: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -363607704,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "language",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  /**
   * 15.dp is the only size in the object that is not a multiple of 2. It is 1.dp smaller than the
   * common 16.dp, which matters if it is placed next to those icons.
   */
  internal val lambda_80: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 213588009,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "lock",
        iconSize = 15.dp
      )
  } as Function2<Composer, Int, Unit>

  internal val lambda_81: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 435813772,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "folder_open",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  internal val lambda_82: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 1882961348,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "folder_zip",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  internal val lambda_83: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1444414034,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "upload",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_84: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 379219820,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "download",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * warning is receiver-less, unlike the RowScope download and add entries around it, so it fits a
   * plain content slot.
   */
  internal val lambda_85: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -555622432,
      tracked = false
  ) @Composable {
      MaterialSymbol(
        material = "warning",
        iconSize = 16.dp
      )
  } as Function2<Composer, Int, Unit>

  internal val lambda_86: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 1075130112,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "add",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_87: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 601104129,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "download",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_88: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = 127078146,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "cloud_off",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_89: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -286446388,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "replay",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * The last entry follows the same pattern as all the others: a distinct key, tracked = false, a
   * literal name and size, and a cast to the slot's function type. A new entry needs its own key,
   * and its cast type must match the receiver, if any, that its lambda declares.
   */
  internal val lambda_90: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      key = -1787690749,
      tracked = false
  ) @Composable { _: RowScope ->
      MaterialSymbol(
        material = "close",
        iconSize = 16.dp
      )
  } as Function3<RowScope, Composer, Int, Unit>
}
