package com.alsafen.desktop.cloud

/** Решение по паре «облако / локальный кеш». */
enum class CloudSyncDecision {
    /** Загрузить кеш в облако. */
    UPLOAD,

    /** Скачать облако в кеш. */
    DOWNLOAD,

    /** Версии одинаковые — ничего не делаем. */
    UP_TO_DATE,

    /** Обе стороны менялись. */
    CONFLICT,
}
