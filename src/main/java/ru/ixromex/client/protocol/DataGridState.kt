/*
 * Keeps one grid's rows, each normalized to exactly columnCount cells, and changes them only
 * through GridCommand values passed to apply. Selection, filter, clickable flag and color rule sit
 * beside the rows. serialize and visibleRowIndices only read this state.
 */
package ru.ixromex.client.protocol

internal class DataGridState(val columnCount: Int) {
    val rows = mutableListOf<MutableList<String>>()
    var selectedRow: Int? = null
        private set
    var filter: String = ""
        private set
    var clickable: Boolean = false
        private set
    var equalValueColorRule: EqualValueColorRule? = null
        private set

    /**
     * Update, Delete and Select ignore out-of-range indexes, while Insert clamps its index, so
     * inserting at 10 into 3 rows appends at position 3.
     */
    fun apply(command: GridCommand) {
        when (command) {
            is GridCommand.Add -> rows.add(normalize(command.values))
            is GridCommand.Update -> if (command.index in rows.indices) {
                // A "NULL" cell leaves the existing value untouched
                normalize(command.values).forEachIndexed { index, value ->
                    if (!value.equals("NULL", ignoreCase = true)) rows[command.index][index] = value
                }
            }
            is GridCommand.Insert -> rows.add(command.index.coerceIn(0, rows.size), normalize(command.values))
            is GridCommand.Delete -> if (command.index in rows.indices) rows.removeAt(command.index)
            is GridCommand.Select -> if (command.index in rows.indices) selectedRow = command.index
            is GridCommand.SelectByValue -> {
                // Picks the first matching row, or clears the selection when nothing matches or
                // the column lies past the row.
                selectedRow = rows.indexOfFirst { it.getOrNull(command.column) == command.value }.takeIf { it >= 0 }
            }
            is GridCommand.SetFilter -> filter = command.value
            GridCommand.RemoveFilter -> filter = ""
            GridCommand.Clear -> {
                rows.clear()
                selectedRow = null
            }
            GridCommand.SetClickable -> clickable = true
            is GridCommand.SetColorToEqualValue -> {
                equalValueColorRule = EqualValueColorRule(command.firstColumn, command.secondColumn, command.color)
            }
        }
    }

    /**
     * Each line is name, row index, cells and a trailing empty field, so row 1 holding a,b under g
     * gives "g;1;a;b;". With no rows or no selection it returns "name;;".
     */
    fun serialize(name: String, allRows: Boolean = false): List<String> {
        if (rows.isEmpty()) return listOf("$name;;")
        val rowIndexes = if (allRows) rows.indices else listOfNotNull(selectedRow)
        if (rowIndexes.none()) return listOf("$name;;")
        return rowIndexes.map { row -> listOf(name, row.toString()).plus(rows[row]).plus("").joinToString(";") }
    }

    fun visibleRowIndices(): List<Int> {
        if (filter.isEmpty()) return rows.indices.toList()
        // Joining cells with spaces lets a filter match text spanning adjacent cells.
        return rows.indices.filter { row -> rows[row].joinToString(" ").contains(filter, ignoreCase = true) }
    }

    // Pads or truncates the values to exactly columnCount cells
    private fun normalize(values: List<String>): MutableList<String> =
        MutableList(columnCount) { values.getOrElse(it) { "" } }
}
