/*
 * Records a scheduled template's payment on demand by passing the backup JSON to
 * LedgerMutator.confirmScheduled and interpreting the result. It first parses the snapshot to find
 * the template and to note whether a pending transaction from it exists. An unchanged JSON string
 * counts as a refusal, and any exception becomes NotRecorded. Otherwise it finds the recorded
 * entry to build a localized message with its date.
 */
package com.alsafen.desktop.ledger

import com.alsafen.desktop.ui.DesktopStrings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * «Записать сейчас» для шаблона: подтверждает ожидающий платёж, если он есть
 * (иначе создаёт операцию из шаблона через confirmScheduled(..., true)).
 * Вход: backupJson + scheduledId, выход: обновлённый JSON или причина отказа
 * (вроде «примерная сумма» выше порога частичной оплаты).
 */
object ScheduledRecordNow {
    sealed class Result {
        data class Recorded(val json: String, val message: String, val dateMillis: Long?) : Result()
        data class NotRecorded(val message: String) : Result()
    }

    fun run(backupJson: String, scheduledId: Long): Result {
        val before = LedgerSnapshotParser.parse(backupJson)
        // If no template has scheduledId, this returns early and the mutator is never called.
        val template = before.scheduled.find { it.id == scheduledId }
            ?: return Result.NotRecorded(LedgerMessages.scheduledNotFound(scheduledId))
        // This is computed before the mutation because afterwards the confirmed entry is no longer
        // pending. It picks the message wording and enables the id-based match below.
        val hadPending = before.transactions.any { it.isPending && it.sourceTemplateId == scheduledId }
        return runCatching {
            LedgerMutator.confirmScheduled(backupJson, scheduledId, true)
        }.fold(
            onSuccess = { json ->
                if (json == backupJson) {
                    // Identical output means confirmScheduled changed nothing, and this branch
                    // reports that as the approximate-amount refusal.
                    Result.NotRecorded(DesktopStrings.t(
                        "Не записано: приблизительная сумма выше порога частичной оплаты — запишите операцию вручную",
                        "Not recorded: approximate amount is above the partial threshold — record it manually"))
                } else {
                    val beforeIds = before.transactions.map { it.id }.toHashSet()
                    // With these ids, the search also accepts an existing id whose isPending is
                    // now false, so a confirmed entry that kept its id is still found.
                    val pendingIds = before.transactions.filter { it.isPending && it.sourceTemplateId == scheduledId }.map { it.id }.toHashSet()
                    // Первая новая операция или подтверждённая ожидающая операция этого шаблона
                    val inserted = JSONObject(json).optJSONArray("transactions")?.let { arr ->
                        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.firstOrNull { obj ->
                            !beforeIds.contains(obj.optLong("id")) ||
                                (hadPending && pendingIds.contains(obj.optLong("id")) &&
                                    !obj.optBoolean("isPending", false) &&
                                    obj.opt("sourceTemplateId")?.toString() == scheduledId.toString())
                        }
                    }
                    // optLong gives 0 for a missing date, so 0 becomes null. The label is then
                    // empty and no " on " part is appended.
                    val dateMillis = inserted?.optLong("date")?.takeIf { it > 0 }
                    val dateLabel = dateMillis?.let { SimpleDateFormat("dd.MM.yyyy", Locale.US).format(Date(it)) } ?: ""
                    val base = if (hadPending)
                        DesktopStrings.t("Ожидающая операция записана в журнал", "Pending transaction recorded")
                    else
                        DesktopStrings.t("Записано в журнал", "Recorded in the journal")
                    val suffix = buildString {
                        if (dateLabel.isNotEmpty()) append(DesktopStrings.t(" на ", " on ")).append(dateLabel)
                        // This checks the template as parsed before the mutation, so a one-time
                        // template gets the paused note.
                        if (template.recurrenceType == "NONE") {
                            append(DesktopStrings.t(" · однократный шаблон выполнен (в «На паузе»)", " · one-time template done (moved to Paused)"))
                        }
                    }
                    Result.Recorded(json, base + suffix, dateMillis)
                }
            },
            onFailure = {
                Result.NotRecorded(DesktopStrings.t("Не записано: ", "Not recorded: ") + (it.message ?: it.javaClass.simpleName))
            },
        )
    }
}
