package com.alsafen.desktop.ledger

/**
 * Cuenta bancaria.
 */
data class DesktopAccount(
    val id: Long,
    val name: String,
    val currencyCode: String,
    val type: String = "BANK",
    val openingBalance: Double = 0.0,
    val isArchived: Boolean = false,
    val balance: Double = 0.0,
    /** Cuenta marcada como favorita. */
    val isFavorite: Boolean = false,
    /** Permite sobregiro (saldo negativo). Por defecto no. */
    val allowOverdraft: Boolean = false,
    /** Excluida del balance total. */
    val excludeFromTotalBalance: Boolean = false,
    /** Cupo de la tarjeta de crédito. */
    val creditLimit: Double = 0.0,
    /** Orden manual de la lista de cuentas. */
    val sortOrder: Int = 0,
    /** Color ARGB de la cuenta. */
    val color: Int = 0,

    // Intereses
    /** Tasa anual % de intereses de la tarjeta de crédito. */
    val creditInterestRateAnnual: Double = 0.0,
    /** Tasa anual % de intereses de ahorro. */
    val savingsInterestRateAnnual: Double = 0.0,
    /** `yyyy-MM` del último devengo de ahorro; null = nunca. */
    val lastSavingsInterestYearMonth: String? = null,
    /** Día del corte mensual del ahorro. */
    val savingsInterestDayOfMonth: Int = 1,
    /** `SavingsInterestMethod` como texto (ej. "ON_ACCRUAL_DAY"). */
    val savingsInterestMethod: String = "ON_ACCRUAL_DAY",

    /** Aliases de detección de pushes del banco. null = sin configurar. */
    val bankPushAliases: String? = null,
)
