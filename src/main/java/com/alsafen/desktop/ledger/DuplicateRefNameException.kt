/*
 * Reports a duplicate reference name as an IllegalArgumentException with a fixed message.
 */
package com.alsafen.desktop.ledger

class DuplicateRefNameException : IllegalArgumentException("Такое имя уже есть")
