package com.alsafen.desktop.ui

import java.util.Locale

enum class DesktopAppLanguage {
    SYSTEM,
    RU,
    EN;

    /** Resolves the effective Locale. */
    fun resolveLocale(): Locale = when (this) {
        // The OS locale as the JVM started, before applyLocale replaced the default with RU or EN.
        SYSTEM -> systemLocale
        RU -> Locale("ru", "RU")
        EN -> Locale.ENGLISH
    }

    /**
     * Matching is case-insensitive, so "en" also maps to EN.
     */
    companion object {
        private val systemLocale: Locale = Locale.getDefault()

        /** SYSTEM fallback on null/unknown values. */
        fun fromStorage(raw: String?): DesktopAppLanguage = when (raw?.uppercase()) {
            "EN" -> EN
            "RU" -> RU
            else -> SYSTEM
        }
    }
}
