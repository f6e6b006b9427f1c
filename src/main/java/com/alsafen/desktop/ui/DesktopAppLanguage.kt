package com.alsafen.desktop.ui

import java.util.Locale

enum class DesktopAppLanguage {
    SYSTEM,
    RU,
    EN;

    /** Resolves the effective Locale. */
    fun resolveLocale(): Locale = when (this) {
        // Read at each call, so SYSTEM follows any later change to the JVM default locale.
        SYSTEM -> Locale.getDefault()
        RU -> Locale("ru", "RU")
        EN -> Locale.ENGLISH
    }

    /**
     * Matching is case-insensitive, so "en" also maps to EN.
     */
    companion object {
        /** SYSTEM fallback on null/unknown values. */
        fun fromStorage(raw: String?): DesktopAppLanguage = when (raw?.uppercase()) {
            "EN" -> EN
            "RU" -> RU
            else -> SYSTEM
        }
    }
}
