/*
 * Turns raw text lines into WarehouseOperation entries and picks what each one shows on screen.
 * parse splits each line at its first semicolon, and present matches keywords in the name to a
 * fixed badge and subtitle, falling back to letters of the name. No state is kept between calls.
 */
package ru.ixromex.client.ui

import java.util.Locale

object OperationCatalog {
    fun parse(lines: List<String>): List<WarehouseOperation> =
        lines.mapNotNull { line ->
            val trimmed = line.trim()
            // Blank lines and an OperationsList header line, in any letter case, yield no entry.
            if (trimmed.isEmpty() || trimmed.equals("OperationsList", ignoreCase = true)) return@mapNotNull null
            val name = trimmed.substringBefore(';').trim()
            if (name.isEmpty()) return@mapNotNull null
            // Text after the first semicolon becomes localForm, or null if there is none or it is
            // blank: "Инвентаризация;ф1" gives name "Инвентаризация" and localForm "ф1".
            val description = trimmed.substringAfter(';', "").trim().takeIf { it.isNotBlank() }
            WarehouseOperation(name = name, localForm = description)
        }

    // Picks a badge and subtitle by keywords found in the lower-cased operation name.
    fun present(operation: WarehouseOperation): OperationPresentation {
        val name = operation.name
        val lower = name.lowercase(Locale.ROOT)
        // Branches are tried in order, so a name that matches several keyword sets takes the first
        // matching badge; title always repeats the name.
        return when {
            lower.containsAny("поступлен", "прием", "приём") ->
                OperationPresentation(name, "IN", name, "Приёмка и регистрация")
            lower.containsAny("инвентар") ->
                OperationPresentation(name, "OK", name, "Пересчёт остатков")
            lower.containsAny("комплект", "сборк") ->
                OperationPresentation(name, "PK", name, "Сборка заказов")
            lower.containsAny("маркир", "выбыт") ->
                OperationPresentation(name, "DM", name, "Работа с кодами маркировки")
            lower.containsAny("остат", "цены", "цена") ->
                OperationPresentation(name, "R", name, "Проверка товара")
            lower.containsAny("перемещ") ->
                OperationPresentation(name, "MV", name, "Перемещение товара")
            lower.containsAny("отгруз") ->
                OperationPresentation(name, "OUT", name, "Отгрузка товара")
            lower.containsAny("настрой") ->
                OperationPresentation(name, "CFG", name, "")
            else ->
                OperationPresentation(name, badgeFrom(name), name, "")
        }
    }

    private fun String.containsAny(vararg values: String) = values.any { contains(it) }

    private fun badgeFrom(name: String): String {
        val letters = name.filter { it.isLetter() }
        if (letters.isEmpty()) return "•"
        // Two or more words that contain letters give the first letter of the first two words,
        // e.g. "Сбор данных" gives "СД"; otherwise the badge is the first three letters, e.g.
        // "Ревизия" gives "РЕВ".
        val words = name.split(Regex("\\s+")).filter { it.any { c -> c.isLetter() } }
        return when {
            words.size >= 2 -> words.take(2).joinToString("") { it.first { c -> c.isLetter() }.uppercase() }.take(3)
            else -> letters.take(3).uppercase()
        }
    }
}
