/*
 * Holds everything the transaction editor shows as one immutable value, and turns it into a
 * TxWrite for saving. Companion factories build the starting state: blank expense, income or
 * transfer forms, and an edit path that sends an existing DesktopTransaction to one of four
 * builders. Those builders handle a linked transfer pair, a transfer row without its pair, a split
 * group, or a regular record. Names for accounts, categories, projects and classifications are
 * resolved against a LedgerSnapshot. The UI then changes fields through copy and finally calls
 * toWrite, which throws if no account is set.
 */
package com.alsafen.desktop.ui

import com.alsafen.desktop.ledger.DesktopAccount
import com.alsafen.desktop.ledger.DesktopAttachmentPaths
import com.alsafen.desktop.ledger.DesktopCapital
import com.alsafen.desktop.ledger.DesktopPathUtils
import com.alsafen.desktop.ledger.DesktopTransaction
import com.alsafen.desktop.ledger.LedgerSnapshot
import com.alsafen.desktop.ledger.SplitLine
import com.alsafen.desktop.ledger.TxCardFormat
import com.alsafen.desktop.ledger.TxWrite

/**
 * Every field except mode has a default, so each factory sets only what differs from a blank form.
 * dateMs defaults to the clock at construction time. Being a data class, changes go through copy,
 * and equality compares every field.
 */
data class TxEditorState(
    val mode: TxMode,
    val editId: Long? = null,
    val account: DesktopAccount? = null,
    val toAccount: DesktopAccount? = null,
    val amount: Double = 0.0,
    val note: String = "",
    val categoryId: Long? = null,
    val category: String = "",
    val payeeId: Long? = null,
    val payee: String = "",
    val projectId: Long? = null,
    val project: String = "",
    val classificationId: Long? = null,
    val classification: String = "",
    val dateMs: Long = System.currentTimeMillis(),
    val chequeNumber: String = "",
    val reconcileStatus: String = "NONE",
    val capitalLabel: String = "OWN",
    val debtDirection: String? = null,
    val originalType: String = "EXPENSE",
    val attachmentPath: String? = null,
    val splitLines: List<SplitLine> = emptyList(),
    val toAmount: Double? = null,
    val editsTransfer: Boolean = false,
    /** Исходная дата редактируемой записи. */
    val originalDateMs: Long? = null,
    /** Парный row id при редактировании перевода. */
    val linkedId: Long? = null,
    val pendingConfirmUseToday: Boolean? = null,
    /** Редактируем существующий сплит (группа дочек). */
    val splitGroupId: String? = null,
    /** Simple tx конвертируется в сплит. */
    val convertToSplit: Boolean = false,
    /** preferredAccount был передан. */
    val accountPinned: Boolean = false,
) {
    /**
     * True for an existing split group or a pending conversion, whatever the line count. isSplit
     * instead counts lines, so a freshly converted record, which starts with two lines, is already
     * a split.
     */
    val isSplitEditor: Boolean get() = splitGroupId != null || convertToSplit
    val isSplit: Boolean get() = splitLines.size >= 2
    /**
     * Edited transfers have mode EDIT, so this also checks originalType. Every transfer branch of
     * edit sets originalType to "TRANSFER".
     */
    val isTransfer: Boolean
        get() = mode == TxMode.TRANSFER || originalType.equals("TRANSFER", ignoreCase = true)

    fun toWrite(): TxWrite {
        // Branch order matters: TRANSFER beats INCOME, and only then does EDIT fall back to
        // originalType. For example, mode EDIT with originalType "expense" yields "EXPENSE", and a
        // new expense reaches the else branch. toWrite copies only single-record fields: editId,
        // toAccount, toAmount, splitLines and attachmentPath are not part of the result.
        val type = when {
            mode == TxMode.TRANSFER ||
                originalType.equals("TRANSFER", ignoreCase = true) -> "TRANSFER"
            mode == TxMode.INCOME ||
                originalType.equals("INCOME", ignoreCase = true) -> "INCOME"
            mode == TxMode.EDIT -> originalType.uppercase()
            else -> "EXPENSE"
        }
        // error throws IllegalStateException carrying the message picked by DesktopStrings.t, so
        // callers must have an account chosen before saving.
        val acc = account ?: error(DesktopStrings.t("Выберите счёт", "Choose an account"))
        return TxWrite(
            account = acc,
            amount = amount,
            type = type,
            note = note,
            categoryId = categoryId,
            categoryName = category,
            payeeId = payeeId,
            payeeName = payee,
            projectId = projectId,
            projectName = project,
            classificationId = classificationId,
            classificationName = classification,
            dateMs = dateMs,
            chequeNumber = chequeNumber,
            reconcileStatus = reconcileStatus,
            capitalLabel = capitalLabel,
            debtDirection = if (capitalLabel == "DEBT") {
                // A direction is kept only under the DEBT label. When none was stored, it is
                // derived from the computed type. Under any other label a leftover direction is
                // dropped, so switching from DEBT to OWN saves null.
                debtDirection ?: DesktopCapital.defaultDebtDirection(type)
            } else {
                null
            },
        )
    }

    companion object {

        /** Последний КАП при открытии нового расхода/дохода; для DEBT ещё и направление. */
        private fun rememberedCapital(): Pair<String, String?> {
            val label = DesktopUiPrefs.lastCapitalLabel()
            // The last debt direction is read only when the remembered label is DEBT; otherwise
            // the pair carries null.
            val dir = if (label == "DEBT") DesktopUiPrefs.lastDebtDirection() else null
            return label to dir
        }

        /** preferred, если он есть в списке, иначе первый счёт. */
        private fun pickAccount(
            accounts: List<DesktopAccount>,
            preferred: DesktopAccount?,
        ): DesktopAccount? =
            if (preferred != null && accounts.any { it.id == preferred.id }) preferred else accounts.firstOrNull()

        /**
         * accountPinned records only that a preferred account was passed, even when pickAccount
         * did not find it by id and fell back to the first account. An empty account list leaves
         * account null.
         */
        fun newExpense(
            accounts: List<DesktopAccount>,
            preferredAccount: DesktopAccount? = null,
        ): TxEditorState {
            val (cap, dir) = rememberedCapital()
            return TxEditorState(
                mode = TxMode.EXPENSE,
                account = pickAccount(accounts, preferredAccount),
                capitalLabel = cap,
                debtDirection = dir,
                accountPinned = preferredAccount != null,
            )
        }

        /**
         * Same as newExpense apart from mode; both restore the remembered capital label and
         * direction.
         */
        fun newIncome(
            accounts: List<DesktopAccount>,
            preferredAccount: DesktopAccount? = null,
        ): TxEditorState {
            val (cap, dir) = rememberedCapital()
            return TxEditorState(
                mode = TxMode.INCOME,
                account = pickAccount(accounts, preferredAccount),
                capitalLabel = cap,
                debtDirection = dir,
                accountPinned = preferredAccount != null,
            )
        }

        /**
         * Transfers do not restore the remembered capital, so capitalLabel stays "OWN" and
         * debtDirection null. toAccount is left for the user to pick.
         */
        fun newTransfer(
            accounts: List<DesktopAccount>,
            preferredAccount: DesktopAccount? = null,
        ): TxEditorState =
            TxEditorState(
                mode = TxMode.TRANSFER,
                account = pickAccount(accounts, preferredAccount),
                accountPinned = preferredAccount != null,
            )

        /**
         * Looks the account up in snapshot.accounts but falls back to the first of the separate
         * accounts list when the id is unknown.
         */
        private fun editFromAccount(tx: DesktopTransaction, accounts: List<DesktopAccount>, snapshot: LedgerSnapshot): DesktopAccount? =
            snapshot.accounts.firstOrNull { it.id == tx.accountId } ?: accounts.firstOrNull()

        /**
         * No fallback here: a null linked row or an account missing from the snapshot leaves To
         * empty.
         */
        private fun editToAccount(linked: DesktopTransaction?, snapshot: LedgerSnapshot): DesktopAccount? =
            linked?.let { t -> snapshot.accounts.firstOrNull { it.id == t.accountId } }

        /**
         * Перевод с парой: editId — текущая строка, а From/To берутся
         * со строки расхода и строки дохода.
         */
        fun edit(
            tx: DesktopTransaction,
            accounts: List<DesktopAccount>,
            snapshot: LedgerSnapshot,
        ): TxEditorState {
            // A linkedTransactionId that points to a row absent from the snapshot gives null, so
            // such a row falls through to the orphan, split or regular paths below.
            val linked = tx.linkedTransactionId?.let { lid ->
                snapshot.transactions.firstOrNull { it.id == lid }
            }
            if (linked != null) {
                // Any type other than INCOME counts as the outgoing side. For example, if tx is
                // INCOME, expense is the linked row and income is tx.
                val expense = if (tx.type.equals("INCOME", ignoreCase = true)) linked else tx
                // Identity comparison decides which row is left over for the income side. editId
                // still stays tx.id, whichever side the user opened.
                val income = if (expense === tx) linked else tx
                val fromAccount = editFromAccount(expense, accounts, snapshot)
                val toAccount = editToAccount(income, snapshot)
                val projectId = expense.projectId
                val classificationId = expense.classificationId
                // Amount, note, payee, project, classification and date come from the outgoing
                // row, while toAmount comes from the incoming row, so the two sides may differ
                // (100 out, 95 in). Category is not set and stays empty.
                return TxEditorState(
                    mode = TxMode.EDIT,
                    editId = tx.id,
                    linkedId = linked.id,
                    account = fromAccount,
                    toAccount = toAccount,
                    originalType = "TRANSFER",
                    amount = expense.amount,
                    note = expense.note,
                    payeeId = expense.payeeId,
                    payee = expense.payeeName,
                    projectId = projectId,
                    project = DesktopPathUtils.resolveProject(projectId, expense.projectName, snapshot.projects),
                    classificationId = classificationId,
                    classification = DesktopPathUtils.resolveClassification(classificationId, expense.classificationName, snapshot.classifications),
                    dateMs = expense.dateMs,
                    toAmount = income.amount,
                    editsTransfer = true,
                    originalDateMs = expense.dateMs,
                )
            }
            // Checked after the linked pair, so a pair always wins. Any non-null transferNote,
            // even an empty one, is handled as a lone transfer before the split check.
            if (tx.transferNote != null) {
                return editOrphanTransfer(tx, accounts, snapshot)
            }
            // A blank group id counts as no group, and the record opens as a regular one.
            if (!tx.splitGroupId.isNullOrBlank()) {
                return editSplit(tx, accounts, snapshot)
            }
            return editRegular(tx, accounts, snapshot)
        }

        /** Перевод без парной строки: второй счёт ищется по имени из transferNote или по шаблону. */
        private fun editOrphanTransfer(
            tx: DesktopTransaction,
            accounts: List<DesktopAccount>,
            snapshot: LedgerSnapshot,
        ): TxEditorState {
            val banner = tx.transferNote.orEmpty()
            // EXPENSE and TRANSFER rows are treated as the outgoing side; any other type, such as
            // INCOME, as the incoming side.
            val isOut = tx.type.equals("EXPENSE", ignoreCase = true) ||
                tx.type.equals("TRANSFER", ignoreCase = true)
            // An incoming row gets a second parse using the outgoing format if the first attempt
            // returns null; an outgoing row gets one attempt only.
            val parsed = TxCardFormat.parseOtherAccountName(banner, outgoing = isOut)
                ?: if (!isOut) TxCardFormat.parseOtherAccountName(banner, outgoing = true) else null
            // Matches the parsed name case-insensitively, skipping the row's own account. When
            // several accounts share the name, the first one wins.
            val otherById = parsed?.let { name ->
                snapshot.accounts.firstOrNull { a ->
                    a.name.equals(name, ignoreCase = true) && a.id != tx.accountId
                }
            }
            // Second source for the other account: the template named by sourceTemplateId, checked
            // in scheduled first and then in quick templates. Its toAccountId is used only if that
            // account exists and differs from the row's own account.
            val recurringTo = tx.sourceTemplateId?.let { sid ->
                (snapshot.scheduled.firstOrNull { it.id == sid }?.toAccountId
                    ?: snapshot.quickTemplates.firstOrNull { it.id == sid }?.toAccountId)
                    ?.let { aid -> snapshot.accounts.firstOrNull { it.id == aid && it.id != tx.accountId } }
            }
            // A name found in the note takes priority over the template's target; both may be
            // null.
            val other = otherById ?: recurringTo
            // Outgoing: the row's account is From and the found account is To, possibly null. With
            // only one row, toAmount simply repeats amount.
            return if (isOut) {
                val from = editFromAccount(tx, accounts, snapshot)
                TxEditorState(
                    mode = TxMode.EDIT,
                    editId = tx.id,
                    account = from,
                    toAccount = other,
                    originalType = "TRANSFER",
                    amount = tx.amount,
                    note = tx.note,
                    payeeId = tx.payeeId,
                    payee = tx.payeeName,
                    projectId = tx.projectId,
                    project = DesktopPathUtils.resolveProject(tx.projectId, tx.projectName, snapshot.projects),
                    classificationId = tx.classificationId,
                    classification = DesktopPathUtils.resolveClassification(
                        tx.classificationId, tx.classificationName, snapshot.classifications,
                    ),
                    dateMs = tx.dateMs,
                    toAmount = tx.amount,
                    editsTransfer = true,
                    originalDateMs = tx.dateMs,
                )
            } else {
                // Incoming: the row's account becomes To, and the found account becomes From. Each
                // falls back to the first of accounts when unknown.
                val to = snapshot.accounts.firstOrNull { it.id == tx.accountId } ?: accounts.firstOrNull()
                TxEditorState(
                    mode = TxMode.EDIT,
                    editId = tx.id,
                    account = other ?: accounts.firstOrNull(),
                    toAccount = to,
                    originalType = "TRANSFER",
                    amount = tx.amount,
                    note = tx.note,
                    payeeId = tx.payeeId,
                    payee = tx.payeeName,
                    projectId = tx.projectId,
                    project = DesktopPathUtils.resolveProject(tx.projectId, tx.projectName, snapshot.projects),
                    classificationId = tx.classificationId,
                    classification = DesktopPathUtils.resolveClassification(
                        tx.classificationId, tx.classificationName, snapshot.classifications,
                    ),
                    dateMs = tx.dateMs,
                    toAmount = tx.amount,
                    editsTransfer = true,
                    originalDateMs = tx.dateMs,
                )
            }
        }

        /**
         * keepId decides whether the line carries the row id as existingId: editSplit keeps it and
         * convertToSplit drops it. The stored attachment string is parsed into a list, and
         * hasClassification is always true.
         */
        private fun splitLineOf(
            tx: DesktopTransaction,
            snapshot: LedgerSnapshot,
            keepId: Boolean,
        ) = SplitLine(
            amount = tx.amount,
            categoryId = tx.categoryId,
            categoryName = DesktopPathUtils.resolveCategory(tx.categoryId, tx.categoryName, snapshot.categories),
            projectId = tx.projectId,
            projectName = DesktopPathUtils.resolveProject(tx.projectId, tx.projectName, snapshot.projects),
            note = tx.note,
            existingId = if (keepId) tx.id else null,
            attachmentPaths = DesktopAttachmentPaths.parse(tx.attachmentPath),
            classificationId = tx.classificationId,
            classificationName = DesktopPathUtils.resolveClassification(
                tx.classificationId, tx.classificationName, snapshot.classifications,
            ),
            hasClassification = true,
        )

        /**
         * Only account, payee, date and type are shared by the whole split. Amount, category,
         * project and classification stay at their defaults because each SplitLine carries its
         * own. The account is looked up in accounts, not in the snapshot.
         */
        private fun splitBase(tx: DesktopTransaction, accounts: List<DesktopAccount>): TxEditorState {
            val account = accounts.firstOrNull { it.id == tx.accountId } ?: accounts.firstOrNull()
            return TxEditorState(
                mode = TxMode.EDIT,
                editId = tx.id,
                account = account,
                payeeId = tx.payeeId,
                payee = tx.payeeName,
                dateMs = tx.dateMs,
                originalType = tx.type,
                originalDateMs = tx.dateMs,
            )
        }

        private fun editSplit(
            tx: DesktopTransaction,
            accounts: List<DesktopAccount>,
            snapshot: LedgerSnapshot,
        ): TxEditorState {
            // Collects every snapshot row of the same group, sorted by id for a stable line order.
            // If none is found, the opened row alone becomes the single line, so the editor never
            // starts with zero lines.
            val lines = snapshot.transactions
                .filter { it.splitGroupId == tx.splitGroupId }
                .sortedBy { it.id }
                .ifEmpty { listOf(tx) }
            val base = splitBase(tx, accounts)
            // The editor note is the group's splitGroupNote rather than tx.note; each line keeps
            // its own note inside splitLines.
            return base.copy(
                note = tx.splitGroupNote,
                splitGroupId = tx.splitGroupId,
                splitLines = lines.map { splitLineOf(it, snapshot, keepId = true) },
            )
        }

        /** simple → split: первая строка из записи, вторая пустая. */
        fun convertToSplit(
            tx: DesktopTransaction,
            accounts: List<DesktopAccount>,
            snapshot: LedgerSnapshot,
        ): TxEditorState {
            // editId stays the record's id and splitGroupId stays null; the convertToSplit flag is
            // what marks this as a split editor.
            val base = splitBase(tx, accounts)
            // The first line copies the record without existingId, and the second is an empty
            // SplitLine(0.0). With two lines, isSplit is true at once.
            return base.copy(
                convertToSplit = true,
                splitLines = listOf(
                    splitLineOf(tx, snapshot, keepId = false),
                    SplitLine(0.0),
                ),
            )
        }

        private fun editRegular(
            tx: DesktopTransaction,
            accounts: List<DesktopAccount>,
            snapshot: LedgerSnapshot,
        ): TxEditorState {
            // The account is looked up in accounts and falls back to the first entry, so a record
            // whose account is missing opens on another account.
            val account = accounts.firstOrNull { it.id == tx.accountId } ?: accounts.firstOrNull()
            val mode = TxMode.EDIT
            // Each name is resolved from the stored id, the stored name and the matching snapshot
            // list by DesktopPathUtils, the same way as in the transfer and split paths.
            val categoryName = DesktopPathUtils.resolveCategory(
                tx.categoryId, tx.categoryName, snapshot.categories,
            )
            val projectName = DesktopPathUtils.resolveProject(
                tx.projectId, tx.projectName, snapshot.projects,
            )
            val classificationName = DesktopPathUtils.resolveClassification(
                tx.classificationId, tx.classificationName, snapshot.classifications,
            )
            // Copies every single-record field, including cheque number, reconcile status, capital
            // label, debt direction and attachment. editsTransfer stays false and splitLines stays
            // empty.
            return TxEditorState(
                mode = mode,
                editId = tx.id,
                account = account,
                amount = tx.amount,
                note = tx.note,
                categoryId = tx.categoryId,
                category = categoryName,
                payeeId = tx.payeeId,
                payee = tx.payeeName,
                projectId = tx.projectId,
                project = projectName,
                classificationId = tx.classificationId,
                classification = classificationName,
                dateMs = tx.dateMs,
                chequeNumber = tx.chequeNumber,
                reconcileStatus = tx.reconcileStatus,
                capitalLabel = tx.capitalLabel,
                debtDirection = tx.debtDirection,
                originalType = tx.type,
                attachmentPath = tx.attachmentPath,
                originalDateMs = tx.dateMs,
            )
        }
    }
}
