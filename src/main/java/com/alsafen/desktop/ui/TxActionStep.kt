package com.alsafen.desktop.ui

/// Steps of a transaction action.
private enum class TxActionStep {
    /**
     * The enum is private, so only this file can use these steps.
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
