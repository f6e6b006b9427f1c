package com.alsafen.desktop.ui

import androidx.compose.runtime.MutableState
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.DesktopScheduled
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.RefsMutator

private fun scheduledEditorDialogLambda109Lambda108(
    snapshot: LedgerSnapshot,
    draft: MutableState<DesktopScheduled>,
    item: TreePickerItem,
): Unit {
  scheduledEditorDialogLambda4(
      draft,
      scheduledEditorDialogLambda3(draft).copy(classificationId = item.id,
          classification = DesktopPathUtils.classificationPath(item.id, snapshot.classifications)),
  )
}

private fun scheduledEditorDialogLambda115Lambda114(
    draft: MutableState<DesktopScheduled>,
    pick: MutableState<SchedPick?>,
    i: Int,
): Unit {
  // A negative index means nothing was chosen, so the draft stays as it was and only the picker
  // closes.
  if (i >= 0) {
    val pct = RECURRENCE_TYPES[i]
    val d = scheduledEditorDialogLambda3(draft)
    scheduledEditorDialogLambda4(draft, d.copy(type = pct))
  }
  scheduledEditorDialogLambda39(pick, null)
}

private fun scheduledEditorDialogLambda119Lambda118(
    draft: MutableState<DesktopScheduled>,
    pick: MutableState<SchedPick?>,
    i: Int,
): Unit {
  if (i >= 0) {
    val d = scheduledEditorDialogLambda3(draft)
    scheduledEditorDialogLambda4(draft, d.copy(weekendPolicy = WEEKEND_POLICIES[i]))
  }
  scheduledEditorDialogLambda39(pick, null)
}

private fun scheduledEditorDialogLambda124Lambda123(
    options: List<Pair<Any, String>>,
    draft: MutableState<DesktopScheduled>,
    createOffText: MutableState<String>,
    pick: MutableState<SchedPick?>,
    i: Int,
): Unit {
  // getOrNull makes an out-of-range index yield null. Such a pick only closes the picker.
  val v = options.getOrNull(i)?.second
  // The first option switches the offset off.
  if (i == 0) {
    val d = scheduledEditorDialogLambda3(draft)
    scheduledEditorDialogLambda4(draft, d.copy(createErrorSpecified = false))
    scheduledEditorDialogLambda24(createOffText, "0")
  } else if (v != null) {
    val d = scheduledEditorDialogLambda3(draft)
    scheduledEditorDialogLambda4(draft, d.copy(createErrorSpecified = true))
    scheduledEditorDialogLambda24(createOffText, v)
  }
  scheduledEditorDialogLambda39(pick, null)
}

private fun scheduledEditorDialogLambda130Lambda129(
    options: List<Pair<Any, String>>,
    remind: Boolean,
    remindOffText: MutableState<String>,
    notifyOffText: MutableState<String>,
    pick: MutableState<SchedPick?>,
    i: Int,
): Unit {
  // An index outside options changes neither text. The remind flag decides which of the two texts
  // takes the label.
  options.getOrNull(i)?.second?.let { v ->
    if (remind) scheduledEditorDialogLambda27(remindOffText, v)
    else scheduledEditorDialogLambda30(notifyOffText, v)
  }
  scheduledEditorDialogLambda39(pick, null)
}

private fun scheduledEditorDialogLambda132Lambda131(
    draft: MutableState<DesktopScheduled>,
    pick: MutableState<SchedPick?>,
    selected: Long,
): Unit {
  val d = scheduledEditorDialogLambda3(draft)
  // The selected value is stored as it is, with no check.
  scheduledEditorDialogLambda4(draft, d.copy(createErrorDate = selected))
  scheduledEditorDialogLambda39(pick, null)
}

/**
 * Used when the path lookup for a new id comes back blank. With parent path "Home" and name "Rent"
 * it gives "Home : Rent". With no parent, or a blank parent path, it gives just "Rent".
 */
private fun scheduledEditorDialogPathOr(
    id: Long,
    parentId: Long?,
    name: String,
    path: (Long) -> String,
): String {
  val full = path(id)
  if (full.isNotBlank()) return full
  val parentPath = parentId?.let { path(it) }
  return if (parentPath.isNullOrBlank()) name else "$parentPath : $name"
}

private fun scheduledEditorDialogLambda141Lambda140(
    backupJson: String,
    onApplyJson: ((String, String) -> Unit)?,
    draft: MutableState<DesktopScheduled>,
    createPick: MutableState<SchedPick?>,
    n: String,
): Unit {
  // Any exception from ensurePayee is swallowed here. The draft then keeps its old payee, and the
  // create picker is closed anyway.
  runCatching { RefsMutator.ensurePayee(backupJson, n) }
      .getOrNull()
      ?.let { (json2, id) ->
        onApplyJson?.invoke(json2, "${DesktopStrings.payee()} «$n»")
        val d = scheduledEditorDialogLambda3(draft)
        scheduledEditorDialogLambda4(draft, d.copy(payeeId = id, payeeName = n))
      }
  scheduledEditorDialogLambda42(createPick, null)
}

private fun scheduledEditorDialogLambda144Lambda143(
    onApplyJson: ((String, String) -> Unit)?,
    draft: MutableState<DesktopScheduled>,
    snapshot: LedgerSnapshot,
    json: String,
    id: Long,
    name: String,
    parentId: Long?,
    msg: String,
): Unit {
  // The new JSON is handed on before the draft points at the new id.
  onApplyJson?.invoke(json, msg)
  val d = scheduledEditorDialogLambda3(draft)
  scheduledEditorDialogLambda4(
      draft,
      d.copy(
          categoryId = id,
          category = scheduledEditorDialogPathOr(id, parentId, name) {
            DesktopPathUtils.categoryPath(it, snapshot.categories)
          },
      ),
  )
}

private fun scheduledEditorDialogLambda150Lambda149(
    backupJson: String,
    applyCreated: (String, Long, String, Long?, String) -> Unit,
    createPick: MutableState<SchedPick?>,
    n: String,
    t: String,
    parentId: Long?,
): Unit {
  // If ensureCategory throws, no category is applied. The picker still closes.
  runCatching { RefsMutator.ensureCategory(backupJson, n, t, parentId) }
      .getOrNull()
      ?.let { (json2, id) ->
        applyCreated(json2, id, n, parentId, "${DesktopStrings.category()} «$n»")
      }
  scheduledEditorDialogLambda42(createPick, null)
}

private fun scheduledEditorDialogLambda154Lambda153(
    backupJson: String,
    applyCreated: (String, Long, String, Long?, String) -> Unit,
    createPick: MutableState<SchedPick?>,
    n: String,
    t: String,
    parentId: Long?,
): Unit {
  // The mirror step shares one runCatching with the create step. If either one throws, nothing is
  // applied and the draft stays as it was. The picker still closes.
  runCatching {
        val (j, id) = RefsMutator.ensureCategory(backupJson, n, t, parentId)
        RefsMutator.mirrorCategory(j, id) to id
      }
      .getOrNull()
      ?.let { (json2, id) ->
        applyCreated(
            json2,
            id,
            n,
            parentId,
            "${DesktopStrings.category()} «$n» ${DesktopStrings.mirrorSuffix()}",
        )
      }
  scheduledEditorDialogLambda42(createPick, null)
}

private fun scheduledEditorDialogLambda161Lambda160(
    backupJson: String,
    onApplyJson: ((String, String) -> Unit)?,
    draft: MutableState<DesktopScheduled>,
    snapshot: LedgerSnapshot,
    createPick: MutableState<SchedPick?>,
    n: String,
    parentId: Long?,
): Unit {
  runCatching { RefsMutator.ensureProject(backupJson, n, parentId) }
      .getOrNull()
      ?.let { (json2, id) ->
        onApplyJson?.invoke(json2, "${DesktopStrings.project()} «$n»")
        val d = scheduledEditorDialogLambda3(draft)
        scheduledEditorDialogLambda4(
            draft,
            d.copy(
                projectId = id,
                project = scheduledEditorDialogPathOr(id, parentId, n) {
                  DesktopPathUtils.projectPath(it, snapshot.projects)
                },
            ),
        )
      }
  scheduledEditorDialogLambda42(createPick, null)
}

private fun scheduledEditorDialogLambda168Lambda167(
    backupJson: String,
    onApplyJson: ((String, String) -> Unit)?,
    classLabel: String,
    draft: MutableState<DesktopScheduled>,
    snapshot: LedgerSnapshot,
    createPick: MutableState<SchedPick?>,
    n: String,
    parentId: Long?,
): Unit {
  runCatching { RefsMutator.ensureClassification(backupJson, n, parentId) }
      .getOrNull()
      ?.let { (json2, id) ->
        onApplyJson?.invoke(json2, "$classLabel «$n»")
        val d = scheduledEditorDialogLambda3(draft)
        scheduledEditorDialogLambda4(
            draft,
            d.copy(
                classificationId = id,
                classification = scheduledEditorDialogPathOr(id, parentId, n) {
                  DesktopPathUtils.classificationPath(it, snapshot.classifications)
                },
            ),
        )
      }
  scheduledEditorDialogLambda42(createPick, null)
}

/**
 * Picker indices map straight onto this order. Reordering the list changes which type an index
 * stores.
 */
val RECURRENCE_TYPES: List<String> =
    listOf("weekly", "monthly", "monthly_weekday", "quarterly", "yearly")

/**
 * WEEKEND_POLICIES is indexed by the picker position in the same way.
 */
val WEEKEND_POLICIES: List<String> = listOf("none", "next_monday", "next_business_day")
