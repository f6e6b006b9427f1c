package com.alsafen.desktop.ui

/** Identifies one of the sections on the Refs screen, for [RefsHighlight]. */
enum class RefsSection { PAYEES, CATEGORIES, PROJECTS, CLASSIFICATIONS, BUDGETS, CURRENCIES }
