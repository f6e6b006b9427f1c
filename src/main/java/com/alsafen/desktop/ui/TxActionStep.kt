package com.alsafen.desktop.ui

/// Steps of a transaction action.
internal enum class TxActionStep {
    /**
     * The steps of the transaction actions host and its pieces.
     */
    MENU,
    MARK,
    DUPLICATE_DATE,
    COPY_ACCOUNT,
    MOVE_ACCOUNT,
    DELETE_CONFIRM,
    SCHEDULE_DATE,
    TEMPLATE_NAME,
    FILL_RULE,
    CONVERT_SPLIT,
    GO_TO,
    GO_TO_PICK,
    ERROR,
}
