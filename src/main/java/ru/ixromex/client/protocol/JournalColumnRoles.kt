/*
 * Finds the number and date columns of a journal grid by font color, parsing colors written as
 * three slash-separated integers; a grid qualifies only if both columns are found and
 * CompactColumnRoles.canPresent is false.
 */
package ru.ixromex.client.protocol

object JournalColumnRoles {
    fun canPresent(columns: List<GridColumnDescriptor>): Boolean = !CompactColumnRoles.canPresent(columns) && numberIndex(columns) != null && dateIndex(columns) != null
    fun numberIndex(columns: List<GridColumnDescriptor>): Int? = columns.indices.firstOrNull { isPurple(columns[it].fontColor) }
    fun dateIndex(columns: List<GridColumnDescriptor>): Int? {
        val number = numberIndex(columns)
        // The number column is excluded so that one column cannot fill both roles.
        return columns.indices.firstOrNull { (number == null || it != number) && isJournalDate(columns[it].fontColor) }
    }
    private fun rgb(color: String): Triple<Int, Int, Int>? = color.split('/').takeIf { it.size == 3 }?.let { parts ->
        val r = parts[0].trim().toIntOrNull() ?: return null
        val g = parts[1].trim().toIntOrNull() ?: return null
        val b = parts[2].trim().toIntOrNull() ?: return null
        Triple(r, g, b)
    }
    private fun isPurple(color: String): Boolean = rgb(color)?.let { it.first >= 80 && it.third >= 80 && it.second <= 80 } == true
    /**
     * Green must dominate: e.g. "20/120/30" passes, since 120 is at least 40 and exceeds both
     * 20+20 and 30+20.
     */
    private fun isJournalDate(color: String): Boolean = rgb(color)?.let { it.second >= 40 && it.second > it.first + 20 && it.second > it.third + 20 } == true
}
